// Stand-in for Minecraft's SystemToast: a titled message toast shown for five seconds.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class SystemToast implements Toast {
	private final Component title, message;
	private Visibility visibility = Visibility.SHOW;

	private SystemToast(Component title, Component message) {
		this.title = title;
		this.message = message;
	}

	public static void add(ToastManager manager, SystemToastId id, Component title, Component message) {
		manager.addToast(new SystemToast(title, message));
	}

	@Override
	public Visibility getWantedVisibility() {
		return visibility;
	}

	@Override
	public void update(ToastManager manager, long fullyVisibleForMs) {
		if (fullyVisibleForMs >= 5000 * manager.getNotificationDisplayTimeMultiplier()) visibility = Visibility.HIDE;
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, Font font, long fullyVisibleForMs) {
		g.text(font, title.getString(), 18, 7, 0xFFFFFF00, false);
		g.text(font, message.getString(), 18, 18, 0xFFFFFFFF, false);
	}

	public enum SystemToastId {
		PERIODIC_NOTIFICATION
	}
}
