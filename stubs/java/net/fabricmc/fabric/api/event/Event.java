// Stand-in for Fabric API's Event: listeners in the order registered, all called through one invoker.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class Event<T> {
	private final List<T> listeners = new CopyOnWriteArrayList<>();
	private final T invoker;

	/** The invoker is made once over the live listener list (stand-in for Fabric's event factory). */
	public Event(Function<List<T>, T> invoker) {
		this.invoker = invoker.apply(listeners);
	}

	public void register(T listener) {
		listeners.add(listener);
	}

	public T invoker() {
		return invoker;
	}
}
