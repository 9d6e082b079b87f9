/**
 * Holds a named point with integer coordinates and altitude. getShortName keeps the name up to its
 * first comma, then drops everything through the first colon, so "x:Peak,extra" gives "Peak".
 */
public final class Waypoint {

	String name;
	int longitude;
	int latitude;
	int altitude;

	final String getShortName() {

		int separator = name.indexOf(',');
		String shortName = separator < 0 ? name : name.substring(0, separator);
		separator = shortName.indexOf(':');

		return separator < 0 ? shortName : shortName.substring(separator + 1);
	}

	Waypoint(String name, int lon, int lat, int alt) {

		this.name = name;
		longitude = lon;
		latitude = lat;
		altitude = alt;
	}
}
