// Stand-in for Minecraft's KeyEvent: a key press, by its SDL3/USB-HID scancode (B=5, Enter=40, Escape=41).
package net.minecraft.client.input;

public record KeyEvent(int key) {
}
