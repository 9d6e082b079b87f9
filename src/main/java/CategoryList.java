/*
 * Shows the categories of GeoData.instance as an implicit list headed by an all-objects entry. The
 * all-objects entry opens a WaypointList and each other entry opens a SlotList for its category.
 * The route and track commands open the SlotLists for categories 29 and 30.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class CategoryList extends List implements CommandListener {

   static Image icon;

   static {

      try {

         // If the resource is missing, the exception is swallowed and icon stays null, so entry 0
         // is shown without an image.
         icon = Image.createImage("/ico.png");
      } catch (IOException e) {
      }
   }


   private static String[] buildCategoryNames(Category[] categories) {

      // Entry 0 lists all objects; the categories follow from entry 1 on.
      String[] result = new String[categories.length + 1];

      result[0] = "Всички обекти";

      for (int i = 0; i < categories.length; ++i)
         result[i + 1] = categories[i].name;

      return result;
   }

   /**
    * Matches buildCategoryNames index for index, so each list entry pairs a name with its own
    * icon.
    */
   private static Image[] buildCategoryImages(Category[] categories) {

      Image[] result = new Image[categories.length + 1];

      result[0] = icon;

      for (int i = 0; i < categories.length; ++i)
         result[i + 1] = categories[i].image;

      return result;
   }

   public CategoryList() {

      super("Категории", List.IMPLICIT, buildCategoryNames(GeoData.instance.categories),
            buildCategoryImages(GeoData.instance.categories));

      setCommandListener(this);
      addCommand(GeoNavigator.backCommand);
      addCommand(GeoNavigator.routeCommand);
      addCommand(GeoNavigator.trackCommand);

      Display.getDisplay(GeoNavigator.getInstance()).setCurrent(this);
   }

   public final void commandAction(Command c, Displayable s) {

      GeoNavigator navigator = GeoNavigator.getInstance();

      if (c == GeoNavigator.backCommand)
         Display.getDisplay(navigator).setCurrent(navigator.mainScreen);
      else if (c == GeoNavigator.routeCommand)
         new SlotList(29);
      else if (c == GeoNavigator.trackCommand)
         new SlotList(30);
      else {

         int selectedIndex = getSelectedIndex();

         switch (selectedIndex) {

            // No entry is selected, so nothing happens.
            case -1:
               break;

            case 0:
               new WaypointList();
               break;

            default:
               // Entries are offset by one from category indices: entry 3 opens the SlotList for
               // category 2.
               new SlotList(selectedIndex - 1);
               break;
         }
      }
   }
}
