// Stand-in for Minecraft's SoundEvents: the sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public final class SoundEvents {
	public static final Holder<SoundEvent> NOTE_BLOCK_BELL = Holder.direct(of("block.note_block.bell"));
	public static final Holder<SoundEvent> NOTE_BLOCK_BASS = Holder.direct(of("block.note_block.bass"));
	public static final SoundEvent PLAYER_LEVELUP = of("entity.player.levelup");
	public static final SoundEvent UI_TOAST_CHALLENGE_COMPLETE = of("ui.toast.challenge_complete");

	private SoundEvents() {}

	private static SoundEvent of(String path) {
		return new SoundEvent(Identifier.withDefaultNamespace(path));
	}
}
