/*
 * Checks, without any screen, the formatting and geometry helpers the forms use: degree and
 * duration text, distances in km, angles wrapped into one turn, and short names of waypoints.
 * Distances are rendered as PositionForm does, with MathFP.toString on the value divided by 10.
 */
import static org.junit.Assert.assertEquals;

import net.jscience.math.MathFP;

import org.junit.Test;

/** The rules the screens rest on: degrees, durations, distances, angles, short names. */
public class GeoTest {

	@Test
	public void degreesCarrySecondsIntoMinutesAndMinutesIntoDegrees() {
		assertEquals("21°0'59\"", Geo.formatLongitude(32 * 60 + 59));
		// An input of 0 still gives a nonzero angle, so the formatter adds a fixed offset.
		assertEquals("46°9'19\"", Geo.formatLatitude(0));
	}

	@Test
	public void durationsShowOnlyTheHoursAndMinutesThatThereAre() {
		// Zero gives empty text; whole hours keep a trailing space and no minutes.
		assertEquals("", Geo.formatDuration(0));
		assertEquals("45 min", Geo.formatDuration(45));
		assertEquals("1 h ", Geo.formatDuration(60));
		assertEquals("2 h 15 min", Geo.formatDuration(135));
	}

	/** In km, as PositionForm renders Geo.distance. */
	private static String km(long dx, long dy) {
		// Geo.distance returns a MathFP fixed-point value; dividing by 10 and printing with three
		// decimals gives km.
		return MathFP.toString(Geo.distance(dx, dy) / 10, 3);
	}

	@Test
	public void distanceWeighsSecondsNorthAndEastAndSpansTheWholeMap() {
		// The same 1000 units give 30.800 km north but 23.200 km east, so the axes are weighted
		// differently.
		assertEquals("30.800", km(0, 1000));
		assertEquals("23.200", km(1000, 0));
		assertEquals("1004.491", km(34200, 20000));
	}

	@Test
	public void anglesWrapAroundTheCircle() {
		TrigTable trig = TrigTable.createTable();
		// Values are scaled by 1000, and angles outside 0 to 359 are wrapped first: −90 acts as
		// 270 and 720 as 0.
		assertEquals(-1000, trig.sin(-90));
		assertEquals(1000, trig.cos(720));
		assertEquals(357, Geo.normalizeDegrees(-3));
		assertEquals(3, Geo.normalizeDegrees(363));
	}

	@Test
	public void shortNamesDropWhatStandsBeforeTheColonAndAfterTheComma() {
		// Text up to the colon and from the comma on is dropped; a name without either stays as it
		// is.
		assertEquals("Мусала", new Waypoint("вр:Мусала, Рила", 0, 0, 0).getShortName());
		assertEquals("Мусала", new Waypoint("Мусала, Рила", 0, 0, 0).getShortName());
		assertEquals("София", new Waypoint("София", 0, 0, 0).getShortName());
	}
}
