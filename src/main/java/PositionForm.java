/*
 * Shows one position and lets the user make it reference mark A or B, clear the marks, list
 * distances, compute a position from the marks' bearings, or append it to the route or track list.
 * The constructor copies its arguments into static fields that commandAction reads later, builds
 * the header text and makes the form current. Marks and the pin live in static MapCanvas fields,
 * where -1 or an empty label means unset; buildSummary rereads them after each change. Route and
 * track additions write into GeoData's last two categories, save settings and open the matching
 * SlotList.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import net.jscience.math.MathFP;

public final class PositionForm extends Form implements CommandListener {

	private TrigTable trig = TrigTable.createTable();
	GeoNavigator navigator = GeoNavigator.getInstance();
	/**
	 * Static, so each new form overwrites the values left by an earlier one; -1 marks an unknown
	 * value.
	 */
	static int altitude, longitude, latitude, azimuth;
	static String pointName;
	private StringItem headerItem = new StringItem(null, "");
	private StringItem summaryItem = new StringItem(null, "");
	private StringItem resultItem = new StringItem(null, "");

	PositionForm(String title, String name, int altitude, int azimuth,
			int latitude, int longitude, GeoNavigator navigator) {
		super(title);
		PositionForm.altitude = altitude;
		PositionForm.longitude = longitude;
		PositionForm.latitude = latitude;
		pointName = name;
		PositionForm.azimuth = azimuth;
		String s = "позиция:";
		// Parts with no value are left out: an empty name, a -1 altitude or azimuth, or a negative
		// coordinate.
		if (name != "") {
			s += "\n" + name + ":";
		}
		if (altitude != -1) {
			s += "\n" + altitude + "m";
		}
		if (latitude > -1) {
			s += "\nN:" + Geo.formatLatitude(latitude);
		}
		if (longitude > -1) {
			s += "\nE:" + Geo.formatLongitude(longitude);
		}
		if (azimuth != -1) {
			s += "\nазимут:" + azimuth;
		}
		append(headerItem);
		headerItem.setText(s + "\n");

		append(resultItem);
		summaryItem.setText(buildSummary());
		append(summaryItem);

		setCommandListener(this);
		addCommand(GeoNavigator.backCommand);
		addCommand(GeoNavigator.mapCommand);
		addCommand(GeoNavigator.pointACommand);
		addCommand(GeoNavigator.pointBCommand);
		addCommand(GeoNavigator.clearCommand);
		addCommand(GeoNavigator.bindCommand);
		addCommand(GeoNavigator.distancesCommand);
		addCommand(GeoNavigator.transitionsCommand);
		addCommand(GeoNavigator.addToRouteCommand);
		addCommand(GeoNavigator.addToTrackCommand);

		Display.getDisplay(navigator).setCurrent(this);
	}

	public final void commandAction(Command command, Displayable screen) {
		// describeTransition runs on this thread, and its result replaces the wait text.
		if (command == GeoNavigator.transitionsCommand) {
			resultItem.setText("изчакайте...");
			String result = navigator.describeTransition(longitude, latitude);
			resultItem.setText(result);
		}

		if (command == GeoNavigator.backCommand
				|| command == GeoNavigator.mapCommand) {
			Display.getDisplay(navigator).setCurrent(navigator.mainScreen);
		} else if (command == GeoNavigator.pointACommand) {
			// Coordinates and altitude are copied only when the position has a longitude. The
			// azimuth is copied on its own, so an entry with only a bearing updates mark A's
			// bearing without moving the mark.
			if (longitude > -1) {
				MapCanvas.labelA = pointName;
				MapCanvas.markAX = longitude;
				MapCanvas.markAY = latitude;
				MapCanvas.altitudeA = altitude;
			}
			if (azimuth > -1) {
				MapCanvas.bearingMarkA = azimuth;
			}
			resultItem.setText("");
			summaryItem.setText(buildSummary());
		} else if (command == GeoNavigator.pointBCommand) {
			if (longitude > -1) {
				MapCanvas.labelB = pointName;
				MapCanvas.markBX = longitude;
				MapCanvas.markBY = latitude;
				MapCanvas.altitudeB = altitude;
			}
			if (azimuth > -1) {
				MapCanvas.bearingMarkB = azimuth;
			}
			resultItem.setText("");
			summaryItem.setText(buildSummary());
		} else if (command == GeoNavigator.clearCommand) {
			// Restores every mark field to its unset sentinel, which buildSummary, showDistances
			// and computeIntersection test for.
			MapCanvas.labelA = "";
			MapCanvas.markAX = -1;
			MapCanvas.markAY = -1;
			MapCanvas.bearingMarkA = -1;
			MapCanvas.labelB = "";
			MapCanvas.markBX = -1;
			MapCanvas.markBY = -1;
			MapCanvas.bearingMarkB = -1;
			MapCanvas.altitudeA = -1;
			MapCanvas.altitudeB = -1;
			summaryItem.setText(null);
		} else if (command == GeoNavigator.distancesCommand) {
			showDistances();
		} else if (command == GeoNavigator.bindCommand) {
			computeIntersection();
		} else if (command == GeoNavigator.addToRouteCommand) {
			// Slots run from 0 to 99, so the index is raised before storing. At 99 the list is
			// full and nothing is stored.
			if (GeoData.lastRouteIndex < 99) {
				GeoData.lastRouteIndex++;
				resultItem.setText("Zzz...");
				String name = pointName;

				// From the second entry on, and only with route info enabled, the name gets the
				// navigator's description of the leg from the previous route point. If that
				// description is empty, a straight-line distance prefixed with "? " is used
				// instead.
				if (GeoData.lastRouteIndex > 0
						&& GeoNavigator.showRouteInfo == true) {
					String deviation = navigator.describeDistance(
							GeoData.instance.categories[29].points[GeoData.lastRouteIndex - 1].longitude,
							GeoData.instance.categories[29].points[GeoData.lastRouteIndex - 1].latitude,
							longitude, latitude);
					if (deviation == "") {
						deviation = "? "
								+ formatDistance(
										GeoData.instance.categories[29].points[GeoData.lastRouteIndex - 1].longitude,
										GeoData.instance.categories[29].points[GeoData.lastRouteIndex - 1].latitude,
										longitude, latitude) + " km";
					}
					name = pointName + " " + deviation;
				}
				resultItem.setText("" + GeoData.lastRouteIndex + " : " + name);
				GeoData.instance.categories[29].points[GeoData.lastRouteIndex] = new Waypoint(
						name, longitude, latitude, altitude);
				navigator.saveSettings();
			} else {
				resultItem.setText("няма памет");
			}
			// Opens the route list whether or not the point was stored.
			new SlotList(29);
		} else if (command == GeoNavigator.addToTrackCommand) {

			// Time parts are zero-padded to two digits, but month and day are not: hour 9, minute
			// 5 and second 7 give "09:05:07", while month 4 stays "4".
			String name = pointName
					+ " - "
					+ (MapCanvas.hour < 10 ? "0" : "")
					+ MapCanvas.hour
					+ ":"
					+ (MapCanvas.minute < 10 ? "0" : "")
					+ MapCanvas.minute
					+ ":"
					+ (MapCanvas.second < 10 ? "0" : "")
					+ MapCanvas.second
					+ "/"
					+ MapCanvas.year
					+ "-"
					+ MapCanvas.month
					+ "-"
					+ MapCanvas.day;

			if (GeoData.lastTrackIndex < 99) {
				GeoData.lastTrackIndex++;
				// Each track entry after the first gets the straight-line distance from the
				// previous entry appended.
				if (GeoData.lastTrackIndex > 0) {
					String deviation = formatDistance(
							GeoData.instance.categories[30].points[GeoData.lastTrackIndex - 1].longitude,
							GeoData.instance.categories[30].points[GeoData.lastTrackIndex - 1].latitude,
							longitude, latitude)
							+ " km";
					name = name + ", " + deviation;
				}
				GeoData.instance.categories[30].points[GeoData.lastTrackIndex] = new Waypoint(
						name, longitude, latitude, altitude);
				resultItem.setText("следа " + GeoData.lastTrackIndex
						+ " с име " + name);
			} else {
				resultItem.setText("няма памет");
			}
			// Settings are saved and the track list is opened even when the list was full.
			navigator.saveSettings();
			new SlotList(30);
		}
	}

	/**
	 * Builds the A and B mark text from MapCanvas. A section gets its header only if at least one
	 * of its fields is set, and the two sections are always joined by a newline.
	 */
	private String buildSummary() {
		String selString = "";
		if (MapCanvas.labelA != "") {
			selString += "\n" + MapCanvas.labelA;
		}
		if (MapCanvas.markAY > -1) {
			selString += ":\nN:" + Geo.formatLatitude(MapCanvas.markAY)
					+ "\nE:" + Geo.formatLongitude(MapCanvas.markAX);
		}
		if (MapCanvas.altitudeA > -1) {
			selString += "\nвисочина: " + MapCanvas.altitudeA + " m";
		}
		if (MapCanvas.bearingMarkA > -1) {
			selString += "\nдир.ъгъл:" + MapCanvas.bearingMarkA;
		}
		if (selString != "") {
			selString = "Репер A:" + selString;
		}

		String otherString = "";
		if (MapCanvas.labelB != "") {
			otherString += "\n" + MapCanvas.labelB;
		}
		if (MapCanvas.markBY > -1) {
			otherString += ":\nN:" + Geo.formatLatitude(MapCanvas.markBY)
					+ "\nE:" + Geo.formatLongitude(MapCanvas.markBX);
		}
		if (MapCanvas.altitudeB > -1) {
			otherString += "\nвисочина: " + MapCanvas.altitudeB + " m";
		}
		if (MapCanvas.bearingMarkB > -1) {
			otherString += "\nдир.ъгъл:" + MapCanvas.bearingMarkB;
		}
		if (otherString != "") {
			otherString = "Репер B:" + otherString;
		}
		return selString + "\n" + otherString;
	}

	/**
	 * Converts a coordinate to a zoomed value: zoom 16 and value 4000 give 16*4000/32 = 2000.
	 */
	private int scaleValue(int value) {
		return (MapCanvas.zoom * value) / GeoData.scaleDivisor;
	}

	/**
	 * Distances run from each mark to the MapCanvas pin and between the two marks. Height
	 * differences subtract this form's altitude for A and B, and A's altitude for the A-to-B
	 * value.
	 */
	private void showDistances() {
		String distA = formatDistance(MapCanvas.markAX, MapCanvas.markAY,
				MapCanvas.pinX, MapCanvas.pinY);
		String distB = formatDistance(MapCanvas.markBX, MapCanvas.markBY,
				MapCanvas.pinX, MapCanvas.pinY);
		String distAB = formatDistance(MapCanvas.markAX, MapCanvas.markAY,
				MapCanvas.markBX, MapCanvas.markBY);
		// 9999 marks a difference that cannot be computed
		int altDiffA = 9999, altDiffB = 9999, altDiffAB = 9999;
		if ((MapCanvas.altitudeA > -1) && (MapCanvas.altitudeB > -1)) {
			altDiffAB = MapCanvas.altitudeB - MapCanvas.altitudeA;
		}
		if ((altitude > -1) && (MapCanvas.altitudeB > -1))
			altDiffB = MapCanvas.altitudeB - altitude;
		if ((MapCanvas.altitudeA > -1) && (altitude > -1))
			altDiffA = MapCanvas.altitudeA - altitude;
		String txt = "\nразстояние до A:" + distA + " km ";

		// A difference is shown only when both of its altitudes were known, that is, when it was
		// changed from 9999.
		if (altDiffA < 9999) {
			txt += "с денивелация :" + altDiffA + " m ";
		}
		txt += "\nразстояние до B:" + distB + " km ";
		if (altDiffB < 9999) {
			txt += "с денивелация :" + altDiffB + " m ";
		}
		txt += "\nразстояние от \u0410 до B :" + distAB + " km; ";
		if (altDiffAB < 9999) {
			txt += "с денивелация :" + altDiffAB + " m ";
		}

		resultItem.setText(txt);
	}

	/**
	 * Takes absolute coordinate differences as longs, passes them to Geo.distance, divides by 10
	 * and formats with MathFP using 3 digits. For example, points (100, 50) and (130, 10) give dx
	 * 30 and dy 40 before the call.
	 */
	private static String formatDistance(int x1, int y1, int x2, int y2) {
		long dy = y1 - y2;
		if (dy < 0)
			dy *= -1;
		long dx = x1 - x2;
		if (dx < 0)
			dx *= -1;
		long rawDistance = Geo.distance(dx, dy);
		return MathFP.toString(rawDistance / 10, 3);
	}

	/**
	 * Needs both marks and two different bearings; otherwise it explains what is missing in the
	 * header and returns.
	 */
	private void computeIntersection() {
		if ((MapCanvas.markAX == -1) || (MapCanvas.markBX == -1)
				|| MapCanvas.bearingMarkA == MapCanvas.bearingMarkB) {
			headerItem
					.setText("за привързване трябва да зададете два репера и дирекционните ъгли до тях");
			return;
		}
		headerItem.setText("Zzz...");
		int x0 = -1;
		int y0 = -1;
		int xb = -1;
		int yb = 0;
		int cmAY = MapCanvas.markAY;
		int cmAX = MapCanvas.markAX;
		int cmBY = MapCanvas.markBY;
		int cmBX = MapCanvas.markBX;
		int halfDx = (cmAX - cmBX) / 2;
		if (halfDx < 0)
			halfDx *= -1;
		int halfDy = (cmAY - cmBY) / 2;
		if (halfDy < 0)
			halfDy *= -1;
		// Half the A-B distance, from a MathFP square root shifted right 16 bits to an integer;
		// both rays start this far from their marks. For example, halves of 30 and 40 give a
		// fixed-point root of 50 before the shift.
		int magnitude = (int) (MathFP.sqrt(MathFP.toFP(halfDx * halfDx + halfDy * halfDy)) >> 16);
		int a = MapCanvas.bearingMarkA + 90; // deg A +90
		int v = MapCanvas.bearingMarkB + 90; // deg B +90
		// step along both bearings until the two rays meet in one point
		int j;
		// Tries up to 600 steps along each ray (360,000 pairs at most) and stops at the first pair
		// whose integer coordinates match exactly. The outer check repeats the test because break
		// leaves only the inner loop.
		for (j = 1; j <= 600; j++) {
			int y1 = cmAY + ((j + magnitude) * trig.sin(a)) / 2000;
			int x1 = cmAX + ((j + magnitude) * trig.cos(a)) / 2000;
			for (int i = 1; i <= 600; i++) {
				yb = cmBY + ((i + magnitude) * trig.sin(v)) / 2000;
				xb = cmBX + ((i + magnitude) * trig.cos(v)) / 2000;
				if ((x1 == xb) && (y1 == yb)) {
					x0 = x1;
					y0 = y1;
					break;
				}
			}
			if ((x1 == xb) && (y1 == yb)) {
				break;
			}
		}
		// With no match, x0 and y0 stay -1, so the pin becomes -1 and the failure text is shown.
		MapCanvas.pinX = x0;
		MapCanvas.pinY = y0;
		MapCanvas.cursorX = (scaleValue(x0));
		MapCanvas.cursorY = (scaleValue(y0));
		if ((x0 > -1) && (y0 > -1)) {
			headerItem.setText("Координати:" + "\nN:"
					+ Geo.formatLatitude(y0) + "\nE:"
					+ Geo.formatLongitude(x0));
		} else {
			headerItem
					.setText("не е възможно да се изчисли местоположението по зададените точки.");
		}
		MapCanvas.viewMode = 0;
	}
}
