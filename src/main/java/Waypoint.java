public final class Waypoint {

	String name;
	int latitude;
	int longitude;
	int altitude;

	final String getShortName() {

		int separator = name.indexOf(',');
		String shortName = separator < 0 ? name : name.substring(0, separator);
		separator = shortName.indexOf(':');

		return separator < 0 ? shortName : shortName.substring(separator + 1);
	}

	Waypoint(String name, int lat, int lon, int alt) {

		this.name = name;
		latitude = lat;
		longitude = lon;
		altitude = alt;
	}
}
