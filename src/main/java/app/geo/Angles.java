package app.geo;

class Angles {
	/**
	 * Produces a value that is less than max but greater than or equal to min
	 * and is congruent to value modulo (max-min).
	 *
	 * @param value the value to wrap.
	 * @param min   The inclusive lower bound of the result.
	 * @param max   The exclusive upper bound of the result.
	 * @return {@code value} plus or minus an integral multiple of {@code (max-min)}.
	 */
	static double wrapInRange(double value, double min, double max) {
		// Values already in [min, max) come back unchanged, which avoids the rounding that
		// floorMod can add.
		if (value >= min && value < max) {
			return value;
		}
		// Example: wrapInRange(190, -180, 180) gives floorMod(370, 360) + -180 = 10 - 180 = -170.
		return floorMod(value - min, max - min) + min;
	}

	/**
	 * Returns a floating point remainder of the floored division operation.
	 * This implementation may suffer some precision problems.
	 */
	static double floorMod(double x, double y) {
		// Java's % keeps the sign of x, so adding y first makes the result non-negative. Example:
		// (-10 % 360 + 360) % 360 = 350.
		return (x % y + y) % y;
	}
}
