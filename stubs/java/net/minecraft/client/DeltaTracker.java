// Stand-in for Minecraft's DeltaTracker: frame timing handed to HUD layers; frames here fall on whole ticks.
package net.minecraft.client;

/**
 * No methods; Minecraft's gives the tick deltas and partial tick.
 */
public interface DeltaTracker {
	DeltaTracker ONE = new DeltaTracker() {};
}
