// Stand-in for Minecraft's Toast: a notification in the top right, shown until it asks to hide.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public interface Toast {
	Visibility getWantedVisibility();

	void update(ToastManager manager, long fullyVisibleForMs);

	void extractRenderState(GuiGraphicsExtractor g, Font font, long fullyVisibleForMs);

	default int width() {
		return 160;
	}

	default int height() {
		return 32;
	}

	enum Visibility {
		SHOW, HIDE
	}
}
