// Stand-in for Minecraft's ItemDisplayContext: how a shown item is posed.
package net.minecraft.world.item;

public enum ItemDisplayContext {
	NONE
}
