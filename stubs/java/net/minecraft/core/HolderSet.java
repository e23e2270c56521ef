// Stand-in for Minecraft's HolderSet: a list of holders, such as a tag's members.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

public class HolderSet<T> implements Iterable<Holder<T>> {
	private final List<Holder<T>> holders;

	public HolderSet(List<? extends Holder<T>> holders) {
		this.holders = new ArrayList<>(holders);
	}

	@SafeVarargs
	public static <T> HolderSet<T> direct(Holder<T>... holders) {
		return new HolderSet<>(List.of(holders));
	}

	public boolean contains(Holder<T> holder) {
		return holders.stream().anyMatch(h -> h.value() == holder.value());
	}

	public int size() {
		return holders.size();
	}

	public Stream<Holder<T>> stream() {
		return holders.stream();
	}

	void add(Holder<T> holder) {
		holders.add(holder);
	}

	@Override
	public Iterator<Holder<T>> iterator() {
		return holders.iterator();
	}
}
