/*
 * Drives the MIDlet end to end by giving commands to whatever screen is current and reading back
 * the next screen, the static state of MapCanvas and GeoData, and painted images. The helpers
 * build on each other: current waits for the display queue, command and select act on the current
 * screen, map returns to the map, and show, bearing and clearRouteAndTrack chain these into menu
 * paths. All tests share one started MIDlet and its static state. So most tests begin from map(),
 * clear marks, route or track, and put back any GeoData.instance they replace.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each job of the MIDlet, started by MicroEmulator's Headless host and driven
 * through its screens' commands, with the shipped data files.
 */
public class GeoNavigatorTest {

	/**
	 * Set once at start-up and shared by every test and by the exit test class.
	 */
	static GeoNavigator navigator;
	/**
	 * The first screen and map image, captured before any test changes the shared state.
	 */
	static Displayable firstScreen;
	static Image firstMap;

	@BeforeClass
	public static void start() throws Exception {
		// Runs the emulator without a window, with record stores kept in memory, so saved settings
		// do not outlive the JVM.
		org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "GeoNavigator" });
		navigator = GeoNavigator.getInstance();
		firstScreen = current();
		firstMap = paint(navigator.mainScreen);
	}

	/** The current screen, once the host has handled what is queued before. */
	static Displayable current() throws InterruptedException {
		// A one-element array holds the flag because the anonymous Runnable can only capture final
		// locals.
		final Object lock = new Object();
		final boolean[] done = { false };
		// callSerially runs the Runnable after the events already queued, so once it has run,
		// earlier setCurrent calls have taken effect.
		Display.getDisplay(navigator).callSerially(new Runnable() {
			public void run() {
				synchronized (lock) {
					done[0] = true;
					lock.notifyAll();
				}
			}
		});
		synchronized (lock) {
			// The flag is tested in a loop so that a spurious wakeup, or a Runnable that ran
			// before wait was reached, is still handled; the timeout only makes it check again.
			while (!done[0])
				lock.wait(5000);
		}
		return Display.getDisplay(navigator).getCurrent();
	}

	/**
	 * Needs the current screen to be its own CommandListener; the result is the screen shown after
	 * the command has been handled.
	 */
	static Displayable command(Command command) throws InterruptedException {
		Displayable screen = current();
		((CommandListener) screen).commandAction(command, screen);
		return current();
	}

	/**
	 * For implicit lists: marks the entry, then sends SELECT_COMMAND as a key press would.
	 */
	static Displayable select(int index) throws InterruptedException {
		((List) current()).setSelectedIndex(index, true);
		return command(List.SELECT_COMMAND);
	}

	static MapCanvas map() throws InterruptedException {
		// Making the map current before mapCommand lets any later step start from the map,
		// whatever screen the last test left.
		Display.getDisplay(navigator).setCurrent(navigator.mainScreen);
		command(GeoNavigator.mapCommand);
		return navigator.mainScreen;
	}

	/** Ориентир > category > object: the "Гео данни:" form. */
	static PositionForm show(int category, int index) throws InterruptedException {
		// category + 1 because entry 0 of the category list is the list of all objects, as the
		// sorting test shows.
		map();
		command(GeoNavigator.orientCommand);
		select(category + 1);
		return (PositionForm) select(index);
	}

	static String text(Form form) {
		// Each item's text is followed by "|", so assertions can tell where one StringItem ends;
		// every item must be a StringItem.
		String text = "";
		for (int i = 0; i < form.size(); i++)
			text += ((StringItem) form.get(i)).getText() + "|";
		return text;
	}

	static String result(Form form) {
		// The second item, where the forms put the result of distances, transitions or route
		// errors.
		return ((StringItem) form.get(1)).getText();
	}

	static Image paint(MapCanvas canvas) {
		// An off-screen image the size of the canvas; painting it also updates statics such as
		// lastAzimuth and tileKey that the tests read.
		Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
		canvas.paint(image.getGraphics());
		return image;
	}

	/** Turns the compass with key 1 until it shows the given azimuth, then opens Данни. */
	static PositionForm bearing(int azimuth) throws InterruptedException {
		// Only a target azimuth that KEY_NUM1 steps can reach ends the loop.
		MapCanvas canvas = map();
		command(GeoNavigator.azimuthCommand);
		// Paints before each check, because lastAzimuth changes only when the canvas is painted.
		for (paint(canvas); MapCanvas.lastAzimuth != azimuth; paint(canvas)) {
			canvas.keyPressed(Canvas.KEY_NUM1);
			canvas.keyReleased(Canvas.KEY_NUM1);
		}
		return (PositionForm) command(GeoNavigator.dataCommand);
	}

	static void clearRouteAndTrack() throws InterruptedException {
		map();
		// Settings is opened again before the second delete, so each delete is given to a fresh
		// settings screen.
		command(GeoNavigator.settingsCommand);
		command(GeoNavigator.deleteRouteCommand);
		command(GeoNavigator.settingsCommand);
		command(GeoNavigator.deleteTrackCommand);
	}

	@Test
	public void startLoadsTheOverviewAndShowsThePaintedMap() throws Exception {
		// Start-up shows the map first and loads the overview points.
		assertSame(navigator.mainScreen, firstScreen);
		Category[] categories = GeoData.instance.categories;
		assertEquals(4, categories[0].points.length);
		assertEquals("София", categories[0].points[0].name);
		assertEquals(10279, categories[0].points[0].longitude);
		assertEquals(12447, categories[0].points[0].latitude);
		assertEquals(4, categories[4].points.length);
		assertEquals("хижа Алеко", categories[14].points[0].name);

		int[] pixels = new int[firstMap.getWidth() * firstMap.getHeight()];
		firstMap.getRGB(pixels, 0, firstMap.getWidth(), 0, 0, firstMap.getWidth(), firstMap.getHeight());
		int grid = 0;
		// Counts pixels in the grid colour; the mask drops the alpha byte that getRGB returns.
		for (int i = 0; i < pixels.length; i++)
			if ((pixels[i] & 0xFFFFFF) == 0x7FFF7F)
				grid++;
		assertTrue("the grid is drawn", grid > 0);

		// resumed after a pause, the host calls startApp again: the map keeps its screen
		MapCanvas map = navigator.mainScreen;
		// A second startApp must reuse mainScreen rather than build a new canvas.
		navigator.startApp();
		assertSame(map, navigator.mainScreen);
	}

	@Test
	public void zoomLoadsTheDetailTileNearSofiaAndBringsTheOverviewBack() throws Exception {
		// Centres on the first object of category 0 so the detail tile near it is the one loaded.
		show(0, 0);
		MapCanvas canvas = map();
		int scale = GeoData.scaleDivisor;
		command(GeoNavigator.zoomInCommand);
		// Each zoom in halves scaleDivisor, e.g. 8 becomes 4.
		assertEquals(scale / 2, GeoData.scaleDivisor);
		while (GeoData.scaleDivisor > 4)
			command(GeoNavigator.zoomInCommand);

		// The detail tile is loaded while painting, so tileKey and the layer data are only checked
		// after paint.
		paint(canvas);
		assertEquals("2710.2EE0", canvas.tileKey);
		assertEquals(1, GeoData.instance.categories[0].points.length);
		assertEquals("Бояна", GeoData.instance.categories[2].points[0].name);
		ItemGroup[] lines = GeoData.instance.layers[0].entries;
		assertEquals(4, lines.length);
		assertEquals(2200, lines[0].level);
		assertEquals(5, lines[0].vertices.length);
		assertEquals(10124, lines[0].vertices[0].x);
		assertEquals(12898, lines[0].vertices[0].y);

		// a screen higher than wide (цял екран) picks the tile by the height
		GeoNavigator.fullScreen = true;
		MapCanvas full = new MapCanvas(navigator);
		GeoNavigator.fullScreen = false;
		// Puts the cursor a quarter screen right of and below a point in the same tile, converted
		// to screen units as in the browsing test.
		MapCanvas.cursorX = 10500 * MapCanvas.zoom / GeoData.scaleDivisor + full.getWidth() / 4;
		MapCanvas.cursorY = 12996 * MapCanvas.zoom / GeoData.scaleDivisor + full.getHeight() / 4;
		paint(full);
		assertEquals("2710.2EE0", full.tileKey);
		map();

		// Zooming out from 4 gives 8, and the overview comes back: four points in category 0 and
		// none in category 2 again.
		command(GeoNavigator.zoomOutCommand);
		assertEquals(8, GeoData.scaleDivisor);
		assertEquals(4, GeoData.instance.categories[0].points.length);
		assertEquals(0, GeoData.instance.categories[2].points.length);
	}

	@Test
	public void browsingShowsTheObjectAndCentresTheMapOnIt() throws Exception {
		PositionForm form = show(0, 1);
		assertEquals("Гео данни:", form.getTitle());
		assertTrue(text(form), text(form).startsWith("позиция:\nПловдив:\n160m\nN:42°8'7\"\nE:24°44'43\"\n|"));
		assertSame(GeoData.instance.categories[0].points[1], MapCanvas.currentPoint);
		// Screen position is zoom * coordinate / scaleDivisor, with the map coordinate of the
		// object.
		assertEquals(MapCanvas.zoom * 15403 / GeoData.scaleDivisor, MapCanvas.cursorX);
		assertEquals(MapCanvas.zoom * 14472 / GeoData.scaleDivisor, MapCanvas.cursorY);
	}

	@Test
	public void allObjectsAreListedSortedAndSearchedByPrefix() throws Exception {
		map();
		command(GeoNavigator.orientCommand);
		List list = (List) select(0);
		// Capitalised names come first and the lowercase ones follow them.
		String[] expected = { "Банско", "Ботев", "Бургас", "Варна", "Вихрен", "Мусала", "Пловдив", "Рилски манастир",
				"Самоков", "София", "Черни връх", "хижа Алеко", "язовир Искър" };
		assertEquals(expected.length, list.size());
		for (int i = 0; i < expected.length; i++)
			assertEquals(expected[i], list.getString(i));

		command(GeoNavigator.searchCommand);
		((PrefixSearchBox) current()).setString("Рил");
		// The search hands back the same list with the first prefix match selected: "Рилски
		// манастир" at index 7.
		assertSame(list, command(GeoNavigator.searchCommand));
		assertEquals(7, list.getSelectedIndex());
		PositionForm form = (PositionForm) command(GeoNavigator.selectCommand);
		assertTrue(text(form).startsWith("позиция:\nРилски манастир:\n1147m"));

		map();
		command(GeoNavigator.orientCommand);
		select(0);
		command(GeoNavigator.searchCommand);
		((PrefixSearchBox) current()).setString("Щ");
		Form error = (Form) command(GeoNavigator.searchCommand);
		assertEquals("грешка", error.getTitle());
		assertEquals("не е открито", ((StringItem) error.get(0)).getText());

		// an empty slot of one category before a filled one of the next, and one object in all
		GeoData overview = GeoData.instance;
		// A fresh GeoData becomes GeoData.instance with empty categories; the finally block puts
		// the overview back for the other tests.
		new GeoData();
		// A one-slot array whose slot is null must be skipped, not listed.
		GeoData.instance.categories[0].points = new Waypoint[1];
		GeoData.instance.categories[4].points = new Waypoint[] { overview.categories[4].points[0] };
		try {
			map();
			command(GeoNavigator.orientCommand);
			list = (List) select(0);
			assertEquals(1, list.size());
			assertEquals("Мусала", list.getString(0));
			assertTrue(text((Form) select(0)).startsWith("позиция:\nМусала:\n2925m"));
		} finally {
			GeoData.instance = overview;
		}
	}

	@Test
	public void coordinatesAtTheCursorNameTheNearestObject() throws Exception {
		show(4, 0);
		map();
		Form form = (Form) command(GeoNavigator.coordinatesCommand);
		assertEquals("Координати", form.getTitle());
		String text = text(form);
		// "~ " before the name marks the nearest object rather than one at the cursor.
		assertTrue(text, text.startsWith("позиция:\n~ Мусала:\n2925m\nN:42°"));
		assertTrue(text, text.contains("\nE:23°"));

		// a peak right at the cursor, on a contour line: the peak's own height
		GeoData overview = GeoData.instance;
		// Turns the cursor back into map units, the reverse of the scaling in the browsing test;
		// integer division may round down.
		int x = MapCanvas.cursorX * GeoData.scaleDivisor / MapCanvas.zoom;
		int y = MapCanvas.cursorY * GeoData.scaleDivisor / MapCanvas.zoom;
		new GeoData();
		GeoData.instance.categories[4].points = new Waypoint[] { new Waypoint("Мусала", x, y, 2925) };
		// A 2900 contour through the same point; the form must still give the peak's 2925.
		GeoData.instance.layers[0].entries = new ItemGroup[] { new ItemGroup(2900, new IntPair[] { new IntPair(x, y) }) };
		try {
			map();
			text = text((Form) command(GeoNavigator.coordinatesCommand));
			assertTrue(text, text.startsWith("позиция:\nМусала:\n2925m\n"));
		} finally {
			// Puts the overview back even when an assertion fails.
			GeoData.instance = overview;
		}
	}

	@Test
	public void marksGiveDistancesAndHeightDifferencesAndAreCleared() throws Exception {
		show(0, 0);
		// Clears marks left by earlier tests, so A and B are set only here.
		command(GeoNavigator.clearCommand);
		PositionForm form = (PositionForm) command(GeoNavigator.pointACommand);
		assertTrue(text(form), text(form).endsWith("|Репер A:\nСофия:\nN:42°41'52\"\nE:23°19'19\"\nвисочина: 550 m\n|"));
		show(0, 1);
		command(GeoNavigator.pointBCommand);
		show(4, 0);
		map();
		form = (PositionForm) command(GeoNavigator.coordinatesCommand);
		command(GeoNavigator.distancesCommand);
		String result = result(form);
		assertTrue(result, result.startsWith("\nразстояние до A:"));
		// Heights here: A at 550 m, B at 160 m, the cursor at 2925 m, so 550 − 2925 = −2375.
		assertTrue(result, result.contains(" km с денивелация :-2375 m \nразстояние до B:"));
		// 160 − 2925 = −2765 for B, and 160 − 550 = −390 between the marks.
		assertTrue(result, result.endsWith(" km с денивелация :-2765 m \nразстояние от А до B :134.245 km; с денивелация :-390 m "));
		assertTrue(text(form), text(form).contains("Репер B:\nПловдив:"));

		command(GeoNavigator.clearCommand);
		// Clear resets the mark coordinates and altitudes to −1 and the labels to "".
		assertEquals(-1, MapCanvas.markAX);
		assertEquals(-1, MapCanvas.markBY);
		assertEquals("", MapCanvas.labelA);
		assertEquals(-1, MapCanvas.altitudeB);
	}

	@Test
	public void bindingComputesThePositionFromTwoMarksWithBearings() throws Exception {
		PositionForm form = show(0, 0);
		command(GeoNavigator.clearCommand);
		command(GeoNavigator.bindCommand);
		// Binding without two marks and their bearings only writes this message into the form.
		assertTrue(text(form).startsWith("за привързване трябва да зададете два репера и дирекционните ъгли до тях|"));

		// marks some 10 km apart: Банско at 0°, Вихрен at 270°
		show(1, 1);
		command(GeoNavigator.pointACommand);
		show(4, 2);
		command(GeoNavigator.pointBCommand);
		bearing(0);
		// From the compass data form, pointA stores the shown azimuth as the bearing of A, as the
		// compass test checks.
		command(GeoNavigator.pointACommand);
		form = bearing(270);
		command(GeoNavigator.pointBCommand);
		command(GeoNavigator.bindCommand);
		assertTrue(text(form), text(form).startsWith("Координати:\nN:41°46'3\"\nE:23°29'20\"|"));
		// The computed position also moves the pin.
		assertEquals(10880, MapCanvas.pinX);
		assertEquals(15796, MapCanvas.pinY);
		// Clears the marks and bearings so later tests start without them.
		command(GeoNavigator.clearCommand);
	}

	@Test
	public void transitionsListTheLinksOfAnObject() throws Exception {
		PositionForm form = show(0, 0);
		command(GeoNavigator.transitionsCommand);
		// Sofia has two links, each with a duration and a distance; category 0 object 2 has none,
		// so the result is empty.
		assertEquals("\nпреходи до:\nПловдив: 2 h , 145 km \nхижа Алеко: 45 min, 22 km ", result(form));

		form = show(0, 2);
		command(GeoNavigator.transitionsCommand);
		assertEquals("", result(form));
	}

	@Test
	public void routeEntriesTellTheLinkOrTheDistanceAndAreDeletedAndAFullRouteIsRefused() throws Exception {
		clearRouteAndTrack();
		SettingsScreen settings = (SettingsScreen) command(GeoNavigator.settingsCommand);
		// Sets the fifth settings flag, the one the settings test reads back as showRouteInfo.
		settings.options.setSelectedIndex(4, true);
		command(GeoNavigator.backCommand);
		show(0, 0);
		command(GeoNavigator.addToRouteCommand);
		show(0, 1);
		command(GeoNavigator.addToRouteCommand);
		PositionForm form = show(0, 2);
		SlotList list = (SlotList) command(GeoNavigator.addToRouteCommand);
		assertEquals(3, list.size());
		assertEquals("София", list.getString(0));
		// An entry linked to the one before shows "!" with duration and distance; an unlinked one
		// shows "?" and the straight distance.
		assertEquals("Пловдив !  2 h , 145 km ", list.getString(1));
		assertEquals("Варна ? 290.192 km", list.getString(2));

		list.setSelectedIndex(1, true);
		list = (SlotList) command(GeoNavigator.deleteCommand);
		assertEquals(2, list.size());
		assertEquals("Варна ? 290.192 km", list.getString(1));
		// Deleting entry 1 moves Варна up and leaves lastRouteIndex at 1.
		assertEquals(1, GeoData.lastRouteIndex);

		// Fills slots 2 to 99; each is Варна after Варна, so the distance is 0.000 km.
		for (int i = 2; i < 100; i++)
			form.commandAction(GeoNavigator.addToRouteCommand, form);
		assertEquals(99, GeoData.lastRouteIndex);
		assertEquals("Варна ? 0.000 km", GeoData.instance.categories[29].points[99].name);
		// A 101st entry is refused and the form shows the message instead.
		form.commandAction(GeoNavigator.addToRouteCommand, form);
		assertEquals("няма памет", result(form));

		map();
		command(GeoNavigator.settingsCommand);
		command(GeoNavigator.deleteRouteCommand);
		assertEquals(-1, GeoData.lastRouteIndex);
		command(GeoNavigator.orientCommand);
		assertEquals(0, ((List) command(GeoNavigator.routeCommand)).size());
		// Deleting from an empty route keeps lastRouteIndex at −1.
		command(GeoNavigator.deleteCommand);
		assertEquals(-1, GeoData.lastRouteIndex);
	}

	@Test
	public void trackEntriesCarryTheDateTimeAndTheDistanceAndAreDeleted() throws Exception {
		clearRouteAndTrack();
		paint(map());
		Calendar today = Calendar.getInstance();
		// Calendar months count from 0, hence + 1; the expected date has no zero padding.
		String date = "/" + today.get(Calendar.YEAR) + "-" + (today.get(Calendar.MONTH) + 1) + "-" + today.get(Calendar.DATE);
		show(0, 0);
		command(GeoNavigator.addToTrackCommand);
		show(0, 1);
		List list = (List) command(GeoNavigator.addToTrackCommand);
		assertTrue(list.getString(0), list.getString(0).matches("София - \\d\\d:\\d\\d:\\d\\d" + date));
		// The second track entry carries its distance from the first, here the Sofia–Plovdiv
		// 134.245 km.
		assertTrue(list.getString(1), list.getString(1).matches("Пловдив - \\d\\d:\\d\\d:\\d\\d" + date + ", 134.245 km"));

		map();
		command(GeoNavigator.orientCommand);
		assertEquals(2, ((List) command(GeoNavigator.trackCommand)).size());
		map();
		command(GeoNavigator.settingsCommand);
		command(GeoNavigator.deleteTrackCommand);
		assertEquals(-1, GeoData.lastTrackIndex);
		// Deleting the track also empties slot 0 of the track category.
		assertNull(GeoData.instance.categories[30].points[0]);
	}

	@Test
	public void compassTurnsWithTheKeysAndItsAzimuthSetsTheBearingOfMarkA() throws Exception {
		MapCanvas canvas = map();
		command(GeoNavigator.azimuthCommand);
		// The azimuth command switches the canvas to view mode 1, the compass.
		assertEquals(1, MapCanvas.viewMode);
		paint(canvas);
		int azimuth = MapCanvas.lastAzimuth;
		canvas.keyPressed(Canvas.KEY_NUM4);
		canvas.keyReleased(Canvas.KEY_NUM4);
		paint(canvas);
		// Key 4 turns 5 degrees forward, wrapping at 360; 358 would become 3.
		assertEquals((azimuth + 5) % 360, MapCanvas.lastAzimuth);

		PositionForm form = (PositionForm) command(GeoNavigator.dataCommand);
		assertEquals("Азимут", form.getTitle());
		assertTrue(text(form), text(form).startsWith("позиция:\nазимут:" + MapCanvas.lastAzimuth + "\n|"));
		command(GeoNavigator.pointACommand);
		assertEquals(MapCanvas.lastAzimuth, MapCanvas.bearingMarkA);
		command(GeoNavigator.clearCommand);
	}

	@Test
	public void settingsAreSavedAndReadBackWithTheRouteAndTheTrack() throws Exception {
		clearRouteAndTrack();
		show(0, 0);
		command(GeoNavigator.addToRouteCommand);
		String name = "хижа Алеко - Черни връх - Резньовете - Боерица - Златните мостове";
		// Building this form is enough for the next command to act on it, as the route add below
		// shows.
		new PositionForm("Координати", name, 1810, -1, 12853, 10169, navigator);
		command(GeoNavigator.addToRouteCommand);
		show(4, 0);
		command(GeoNavigator.addToTrackCommand);
		map();
		SettingsScreen settings = (SettingsScreen) command(GeoNavigator.settingsCommand);
		// Six flags; back on the settings screen saves them with the route and the track.
		settings.options.setSelectedFlags(new boolean[] { false, true, true, true, false, false });
		command(GeoNavigator.backCommand);

		// a new start, as the MIDlet's constructor makes it, with other flags in memory
		GeoNavigator.showGrid = true;
		// Flags opposite to the saved ones, so reading them back proves the store was used.
		GeoNavigator.showContours = GeoNavigator.showCompass = GeoNavigator.showTracks = false;
		new GeoData();
		// Settings are read before the data, as the MIDlet's constructor does.
		navigator.loadSettings();
		navigator.loadData("0", "", 0);

		assertEquals(false, GeoNavigator.showGrid);
		assertEquals(true, GeoNavigator.showContours);
		assertEquals(true, GeoNavigator.showCompass);
		assertEquals(true, GeoNavigator.showTracks);
		assertEquals(false, GeoNavigator.showRouteInfo);
		assertEquals(1, GeoData.lastRouteIndex);
		// startsWith, since a long name may be stored shortened.
		assertTrue(GeoData.instance.categories[29].points[1].name.startsWith(name));
		Waypoint sofia = GeoData.instance.categories[29].points[0];
		assertEquals("София", sofia.name);
		assertEquals(10279, sofia.longitude);
		assertEquals(12447, sofia.latitude);
		assertEquals(550, sofia.altitude);
		assertEquals(0, GeoData.lastTrackIndex);
		assertTrue(GeoData.instance.categories[30].points[0].name.startsWith("Мусала - "));
	}
}
