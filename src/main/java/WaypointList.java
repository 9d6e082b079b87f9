import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class WaypointList extends List implements CommandListener {


   private Waypoint[] waypoints;

   public WaypointList() {

      super("Всички обекти", IMPLICIT);

      Category[ ] categories = GeoData.instance.categories;
      int numberofwp = 0;
      int filledSlots = 0;

      // Copy all waypoints from the categories into a single array.

      for (int category = 0; category < categories.length - 2; ++category)
         numberofwp += categories[category].points.length;

      // The arrays are sized by slot count, including null slots. Only the first filledSlots
      // entries are filled.
      String[ ] nameList = new String[numberofwp];
      Image[ ] imageList = new Image[numberofwp];
      waypoints = new Waypoint[numberofwp];

      for (int category = 0, index = 0; category < categories.length - 2; ++category)
         for (int point = 0; point < categories[category].points.length; ++point)
            if (categories[category].points[point] != null) {
               waypoints[index] = categories[category].points[point];
               nameList[index] = waypoints[index].name;
               imageList[index] = categories[category].image;
               // filledSlots equals the number of non-null points copied so far.
               filledSlots = ++index;
            }

      sortByName(waypoints, nameList, imageList, filledSlots);

      for (int i = 0; i < filledSlots; ++i) {

         System.out.println(i + " : " + nameList[i]);
         if (nameList[i] == null) break;
         append(nameList[i], imageList[i]);
      }

      setCommandListener(this);
      addCommand(GeoNavigator.backCommand);
      addCommand(GeoNavigator.searchCommand);
      addCommand(GeoNavigator.selectCommand);
      Display.getDisplay(GeoNavigator.getInstance()).setCurrent(this);
   }

   public final void commandAction(Command c, Displayable s) {

      GeoNavigator navigator = GeoNavigator.getInstance();

      if (c == GeoNavigator.searchCommand)
         new PrefixSearchBox(this);
      else if (c == GeoNavigator.backCommand)
         Display.getDisplay(navigator).setCurrent(navigator.mainScreen);
      else
         navigator.showPoint(waypoints[getSelectedIndex()]);
   }


   /*
    * Sorts the leading entries of the given arrays alphabetically by name:
    * the smallest name is first moved to the front as a sentinel, then the
    * rest is sorted by insertion.
    *   waypoints - The array containing the waypoints to sort. <b>Invariant:</b> For each
    *   index <code>n</code>, <code>names[n]</code> references the name
    *   of <code>waypoints[n]</code>.
    *   images - Is updated the same way.
    *   nonNullEntries - Determines how many entries at the beginning of the
    *   arrays are sorted.
    */
   private static void sortByName(Waypoint[] waypoints, String[] names, Image[] images, int nonNullEntries) {

      int i = 0;
      int k = 0;
      // Expects nonNullEntries to be at least 1 and names in that range to be non-null. compareTo
      // orders by character code, not by locale.
      final int length = nonNullEntries - 1;

      // Switch minimum value to first position.

      while (k != length)
         if (names[i].compareTo(names[++k]) > 0) i = k;

      // All three arrays are swapped together to keep names[n] matching waypoints[n].
      if (names[0].compareTo(names[i]) > 0) {

         Waypoint aPoint = waypoints[0];
         waypoints[0] = waypoints[i];
         waypoints[i] = aPoint;

         String temp = names[0];
         names[0] = names[i];
         names[i] = temp;

         Image image = images[0];
         images[0] = images[i];
         images[i] = image;
      }
      i = 1;
      // names[0] is now the smallest name and acts as a sentinel, so the shifting loop below stops
      // by index 0 without a bounds check.
      while (i < length) {

         // k is the previous index and i the next one, so names[i] is out of order when it is
         // smaller than its predecessor.
         if (names[k = i++].compareTo(names[i]) > 0) {

            int j = i;
            Waypoint aPoint = waypoints[j];
            String tempName = names[j];
            Image tempImage = images[j];

            // Shifts larger entries up one slot until names[k] is no longer greater than the held
            // name.
            do {

               waypoints[j] = waypoints[k];
               names[j] = names[k];
               images[j--] = images[k];
               --k;
            } while (names[k].compareTo(tempName) > 0);

            waypoints[j] = aPoint;
            names[j] = tempName;
            images[j] = tempImage;
         }
      }
   }
}
