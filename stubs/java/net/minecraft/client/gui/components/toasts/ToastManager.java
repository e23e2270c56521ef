// Stand-in for Minecraft's ToastManager: the toasts on screen, each updated every tick until it hides.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ToastManager {
	private final Map<Toast, Long> shown = new LinkedHashMap<>();
	/** Every toast ever added, in order (stand-in helper, read by the launcher and tests). */
	public final List<Toast> added = new ArrayList<>();

	public void addToast(Toast toast) {
		shown.put(toast, System.currentTimeMillis());
		added.add(toast);
	}

	public double getNotificationDisplayTimeMultiplier() {
		// Fixed here; the game takes it from its options.
		return 1.0;
	}

	/** One client tick: each toast updates, and those that want to hide go. */
	public void tick() {
		long now = System.currentTimeMillis();
		for (Map.Entry<Toast, Long> e : new ArrayList<>(shown.entrySet())) {
			e.getKey().update(this, now - e.getValue());
			if (e.getKey().getWantedVisibility() == Toast.Visibility.HIDE) shown.remove(e.getKey());
		}
	}
}
