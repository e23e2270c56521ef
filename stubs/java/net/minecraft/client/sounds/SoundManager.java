// Stand-in for Minecraft's SoundManager: sounds are not played here.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
	public void play(SoundInstance sound) {
	}
}
