package app.geo;

import com.google.android.gms.maps.model.LatLng;

public class BearingCalculator {
	/**
	 * Calculates bearing between two points (straight line between source and destination).
	 * The result lies in the range [-180, 180).
	 * <br/>
	 * Taking into account only: sphericity of the Earth
	 *
	 * @param src  Source point
	 * @param dest Destination point
	 * @return Bearing between two points in decimal degrees
	 */
	public static double bearing(LatLng src, LatLng dest) {
		double lat1 = Math.toRadians(src.latitude);
		double long1 = Math.toRadians(src.longitude);
		double lat2 = Math.toRadians(dest.latitude);
		double long2 = Math.toRadians(dest.longitude);

		double dLon = long2 - long1;

		// y and x are the east and north parts of the initial great-circle direction. Equal points
		// give atan2(0, 0) = 0.
		double y = Math.sin(dLon) * Math.cos(lat2);
		double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1)
				* Math.cos(lat2) * Math.cos(dLon);

		// atan2 can return exactly 180 degrees. Wrapping turns that into -180, so the documented
		// range [-180, 180) holds.
		return Angles.wrapInRange(Math.toDegrees(Math.atan2(y, x)), -180, 180);
	}
}
