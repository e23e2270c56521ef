// Stand-in for Minecraft's LevelBasedPermissionSet: permissions by operator level, from none (ALL) to OWNER.
package net.minecraft.server.permissions;

public enum LevelBasedPermissionSet implements PermissionSet {
	ALL, OWNER
}
