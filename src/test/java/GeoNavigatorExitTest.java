/*
 * Checks the about form and then the exit command, which is why it runs in its own class: after
 * exit the MIDlet instance is gone. It reuses the shared start-up of GeoNavigatorTest, so the map
 * is already shown when the test begins.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

/** Инфо and Изход, in a JVM of their own (Изход ends the MIDlet). */
public class GeoNavigatorExitTest {

	@BeforeClass
	public static void start() throws Exception {
		// Starts the host and the MIDlet exactly as the main test class does, so the helpers there
		// work with this class's navigator.
		GeoNavigatorTest.start();
	}

	@Test
	public void infoShowsTheAboutTextAndExitEndsTheMidlet() throws Exception {
		GeoNavigatorTest.map();
		Form about = (Form) GeoNavigatorTest.command(GeoNavigator.infoCommand);
		assertEquals("Инфо", about.getTitle());
		assertTrue(((StringItem) about.get(0)).getText().startsWith("mGeoNavigator-BG 2009-2.4\n"));
		MapCanvas map = GeoNavigatorTest.navigator.mainScreen;
		// OK on the about form leads back to the same map canvas, not a new one.
		assertSame(map, GeoNavigatorTest.command(GeoNavigator.okCommand));

		// Exit is sent straight to the canvas, because after it the MIDlet ends and the helpers
		// could no longer find a current screen.
		map.commandAction(GeoNavigator.exitCommand, map);
		assertNull(GeoNavigator.getInstance());
	}
}
