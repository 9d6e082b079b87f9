/*
 * Holds the shared point data: a fixed table of point categories, one route layer and the icon
 * images. The last constructed object is published through a static field, so other screens reach
 * the same category arrays. The constructor loads one icon per two-digit code and sets that field
 * last. Route and track entries live in the last two categories, whose 100-slot arrays are filled
 * in order and followed by the two static index counters.
 */
import java.io.IOException;

public final class GeoData {

	public static GeoData instance;

	static int scaleDivisor = 32;

	/**
	 * Index of the last filled route or track slot, where -1 means empty: the next entry goes to
	 * slot 0, and 99 is the last usable slot.
	 */
	static int lastRouteIndex = -1, lastTrackIndex = -1; // индекс на последната

	/**
	 * Index 29 holds route points and index 30 holds track points, each with 100 slots. Each
	 * two-digit code matches an icon file loaded below, in the same order.
	 */
	Category[] categories = {
			new Category("големи градове", "00", 0, -1, new Waypoint[0]),
			new Category("малки градове", "01", 0, 0, new Waypoint[0]),
			new Category("села,квартали", "02", 0, 1, new Waypoint[0]),
			new Category("махали,курорти", "03", 0, 2, new Waypoint[0]),
			new Category("върхове,могили", "04", 0x7F0000, 1, new Waypoint[0]),
			new Category("седловини,превали", "05", 0x7F0000, 2, new Waypoint[0]),
			new Category("местности", "06", 0x7F0000, 2, new Waypoint[0]),
			new Category("скали", "07", 0x7F0000, 2, new Waypoint[0]),
			new Category("пещери", "08", 0x7F0000, 2, new Waypoint[0]),
			new Category("езера, язовири", "09", 0x0000FF, 2, new Waypoint[0]),
			new Category("водопади", "10", 0x0000FF, 2, new Waypoint[0]),
			new Category("чешми, кладенци", "11", 0x0000FF, 2, new Waypoint[0]),
			new Category("извори", "12", 0x0000FF, 3, new Waypoint[0]),
			new Category("морски бряг", "13", 0x0000FF, 1, new Waypoint[0]),
			new Category("хижи,хотели", "14", 0x007F00, 1, new Waypoint[0]),
			new Category("заслони,навеси", "15", 0x007F00, 2, new Waypoint[0]),
			new Category("къмпинги,места за бивак", "16", 0x0000FF, 2,
					new Waypoint[0]),
			new Category("църкви,манастири", "17", 0, 1, new Waypoint[0]),
			new Category("паметници", "18", 0, 3, new Waypoint[0]),
			new Category("руини", "19", 0, 2, new Waypoint[0]),
			new Category("мостове,тунели", "20", 0xFF0000, 2, new Waypoint[0]),
			new Category("проходи", "21", 0xFF0000, 2, new Waypoint[0]),
			new Category("гари,спирки", "22", 0xFF0000, 2, new Waypoint[0]),
			new Category("лифтове", "23", 0, 3, new Waypoint[0]),
			new Category("кули,високи сгради", "24", 0, 3, new Waypoint[0]),
			new Category("маркировка", "25", 0, 3, new Waypoint[0]),
			new Category("хранене", "26", 0, 3, new Waypoint[0]),
			new Category("медицинска помощ", "27", 0, 3, new Waypoint[0]),
			new Category("други", "30", 0, 3, new Waypoint[0]),
			new Category("маршрут", "28", 0, 3, new Waypoint[100]),
			new Category("следа", "29", 0, 3, new Waypoint[100]) };

	RouteHolder[] layers = { new RouteHolder(0xAF7F7F,
			new ItemGroup[] {}), };

	public static javax.microedition.lcdui.Image[] icons;

	public GeoData() {
		String[] files = { "00", "01", "02", "03", "04", "05", "06", "07", "08",
				"09", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19",
				"20", "21", "22", "23", "24", "25", "26", "27", "30", "28", "29",
				"FF" };
		// The code list repeats the category order plus one extra code, so icons[i] pairs with
		// categories[i] and a 32nd icon follows.
		icons = new javax.microedition.lcdui.Image[files.length];
		for (int i = 0; i < files.length; i++) {
			String filename = "/" + files[i] + ".png";
			// An image that fails to load leaves a null entry instead of stopping construction.
			try {
				icons[i] = javax.microedition.lcdui.Image
						.createImage(filename);
			} catch (IOException ioe) {
			}
		}
		instance = this;
	}
}
