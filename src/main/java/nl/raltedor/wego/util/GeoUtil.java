/*
 * Geographic helpers: one formats decimal degrees as degrees, minutes and seconds, and the others
 * compute the great-circle distance between two points with the haversine formula on a sphere of
 * radius 6371, so distances come out in kilometres.
 */
package nl.raltedor.wego.util;

import android.location.Location;

import com.google.android.maps.GeoPoint;

public class GeoUtil {

	private final static double radius = 6371d;  

	/**
	 * Each step truncates toward zero, so 52.5 gives 52 30' 0.0", and the seconds keep their
	 * fraction.
	 */
	public static String degreesToDMS(double degrees) {

		int d = (int) degrees;
		double md = (degrees - d) * 60;
		int m = (int) md;
		double sd = (md - m) * 60;

		return d + " " + m + "' " + sd + "\"";

	}

	/**
	 * Returns 0.0 when either argument is null. The Location is converted to microdegrees by
	 * truncation before delegating to the GeoPoint overload.
	 */
	public static double calculateDistance(GeoPoint startP, Location endL) {
		double distance = 0.0;
		if (startP != null && endL != null) {
			int lat = (int) (endL.getLatitude() * 1E6);
			int lng = (int) (endL.getLongitude() * 1E6);
			distance = calculateDistance(startP, new GeoPoint(lat, lng));
		}
		return distance;
	}

	public static double calculateDistance(GeoPoint startP, GeoPoint endP) {

		double distance = 0.0;

		if (startP != null && endP != null) {

			// GeoPoint stores microdegrees, so dividing by 1e6 gives decimal degrees.
			double lat1 = startP.getLatitudeE6() / 1e6;
			double lat2 = endP.getLatitudeE6() / 1e6;
			double lon1 = startP.getLongitudeE6() / 1e6;
			double lon2 = endP.getLongitudeE6() / 1e6;

			double dLat = Math.toRadians(lat2 - lat1);
			double dLon = Math.toRadians(lon2 - lon1);
			double a =
					Math.sin(dLat / 2) * Math.sin(dLat / 2) +
							Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
							Math.sin(dLon / 2) * Math.sin(dLon / 2);
			double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
			distance = radius * c;
		}

		return distance;

	}

}
