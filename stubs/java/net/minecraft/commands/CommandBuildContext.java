// Stand-in for Minecraft's CommandBuildContext: what command arguments may look up; none here need it.
package net.minecraft.commands;

public interface CommandBuildContext {
}
