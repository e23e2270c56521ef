// Stand-in for Minecraft's Mth: small math helpers.
package net.minecraft.util;

public final class Mth {
	private Mth() {}

	public static double clamp(double value, double min, double max) {
		return value < min ? min : Math.min(value, max);
	}

	public static int floor(double value) {
		return (int) Math.floor(value);
	}

	public static double atan2(double y, double x) {
		return Math.atan2(y, x);
	}

	/** The angle in degrees within -180 to 180. */
	public static float wrapDegrees(float degrees) {
		float wrapped = degrees % 360.0f;
		if (wrapped >= 180.0f) wrapped -= 360.0f;
		if (wrapped < -180.0f) wrapped += 360.0f;
		return wrapped;
	}
}
