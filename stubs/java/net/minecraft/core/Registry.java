// Stand-in for Minecraft's registries: ids mapped to entries, in order. An id looked up the first time gets its
// entry from the registry's factory, standing in for the game's content; a registry without one holds only what
// is registered. Tags are plain lists of entries.
package net.minecraft.core;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

import org.jspecify.annotations.Nullable;

public class Registry<T> implements Iterable<T> {
	private final ResourceKey<? extends Registry<T>> key;
	private final @Nullable Function<Identifier, T> factory;
	private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
	private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
	private final Map<Identifier, HolderSet<T>> tags = new HashMap<>();

	public Registry(ResourceKey<? extends Registry<T>> key, @Nullable Function<Identifier, T> factory) {
		this.key = key;
		this.factory = factory;
	}

	public ResourceKey<? extends Registry<T>> key() {
		return key;
	}

	public synchronized Holder.Reference<T> register(Identifier id, T value) {
		Holder.Reference<T> ref = new Holder.Reference<>(this, ResourceKey.create(key, id), value);
		// A repeated id replaces the old entry here; the game's registries throw on a duplicate
		// key.
		byId.put(id, ref);
		byValue.put(value, ref);
		return ref;
	}

	public synchronized Optional<Holder.Reference<T>> get(Identifier id) {
		Holder.Reference<T> ref = byId.get(id);
		if (ref == null && factory != null) ref = register(id, factory.apply(id));
		return Optional.ofNullable(ref);
	}

	public Optional<Holder.Reference<T>> get(ResourceKey<T> key) {
		return get(key.identifier());
	}

	public synchronized Optional<HolderSet<T>> get(TagKey<T> tag) {
		return Optional.ofNullable(tags.get(tag.location()));
	}

	public synchronized boolean containsKey(Identifier id) {
		return byId.containsKey(id);
	}

	public @Nullable T getValue(@Nullable Identifier id) {
		return id == null ? null : get(id).map(Holder.Reference::value).orElse(null);
	}

	public @Nullable T getValue(ResourceKey<T> key) {
		return getValue(key.identifier());
	}

	public Optional<T> getOptional(Identifier id) {
		return get(id).map(Holder.Reference::value);
	}

	public Optional<T> getOptional(ResourceKey<T> key) {
		return getOptional(key.identifier());
	}

	public Holder.Reference<T> getOrThrow(ResourceKey<T> key) {
		return get(key).orElseThrow(() -> new IllegalStateException("Missing " + key));
	}

	public synchronized @Nullable Identifier getKey(T value) {
		Holder.Reference<T> ref = byValue.get(value);
		return ref == null ? null : ref.key().identifier();
	}

	public synchronized Optional<ResourceKey<T>> getResourceKey(T value) {
		return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
	}

	/** The registered holder of a value (stand-in helper, also behind wrapAsHolder). */
	public synchronized Holder.Reference<T> reference(T value) {
		Holder.Reference<T> ref = byValue.get(value);
		if (ref == null) throw new IllegalStateException("Unregistered value in " + key.identifier() + ": " + value);
		return ref;
	}

	public Holder<T> wrapAsHolder(T value) {
		Holder.Reference<T> ref;
		synchronized (this) {
			ref = byValue.get(value);
		}
		return ref != null ? ref : Holder.direct(value);
	}

	public synchronized Stream<Holder.Reference<T>> listElements() {
		return byId.values().stream().toList().stream();
	}

	/** Adds entries to a tag (stand-in for the game's tag data). */
	@SafeVarargs
	public final synchronized void tag(TagKey<T> tag, T... values) {
		HolderSet<T> set = tags.computeIfAbsent(tag.location(), t -> new HolderSet<>(java.util.List.of()));
		for (T value : values) set.add(reference(value));
	}

	synchronized boolean isInTag(TagKey<T> tag, Holder<T> holder) {
		HolderSet<T> set = tags.get(tag.location());
		return set != null && set.contains(holder);
	}

	@Override
	public synchronized Iterator<T> iterator() {
		return byId.values().stream().map(Holder.Reference::value).toList().iterator();
	}
}
