/*
 * Presents six display settings as a multiple-choice group initialised from the static flags of
 * GeoNavigator, and writes them back when the user leaves. Each of the three commands saves
 * settings and returns to the main screen. The delete commands first empty the route or track
 * category.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class SettingsScreen extends Form implements CommandListener {

   ChoiceGroup options;
   GeoNavigator navigator = GeoNavigator.getInstance();

   SettingsScreen(GeoNavigator midlet) {

      super("mGeoNavigator");
      options = new ChoiceGroup("настройки", Choice.MULTIPLE);
      options.append("коорд. мрежа", null);
      options.append("хоризонтали", null);
      options.append("скала компас", null);
      options.append("маршрут и следа", null);
      options.append("справка в маршрут", null);
      options.append("цял екран", null);
      // Indices 0 to 5 follow the append order above, and commandAction reads the flags back by
      // the same indices, so both must change together.
      options.setSelectedIndex(0, GeoNavigator.showGrid);
      options.setSelectedIndex(1, GeoNavigator.showContours);
      options.setSelectedIndex(2, GeoNavigator.showCompass);
      options.setSelectedIndex(3, GeoNavigator.showTracks);
      options.setSelectedIndex(4, GeoNavigator.showRouteInfo);
      options.setSelectedIndex(5, GeoNavigator.fullScreen);
      append(options);

      setCommandListener(this);
      addCommand(GeoNavigator.deleteRouteCommand);
      addCommand(GeoNavigator.deleteTrackCommand);
      addCommand(GeoNavigator.backCommand);
      Display.getDisplay(midlet).setCurrent(this);
   }
   
   public final void commandAction(Command c, Displayable s) {

      if (c == GeoNavigator.backCommand) {
         boolean[ ] val = new boolean[options.size( ) ];
         options.getSelectedFlags(val);
         GeoNavigator.showGrid = val[0];
         GeoNavigator.showContours = val[1];
         GeoNavigator.showCompass = val[2];
         GeoNavigator.showTracks = val[3];
         GeoNavigator.showRouteInfo = val[4];
         GeoNavigator.fullScreen = val[5];

      } else if (c == GeoNavigator.deleteRouteCommand)
         GeoData.lastRouteIndex = clearCategory(29);
      else if (c == GeoNavigator.deleteTrackCommand)
         GeoData.lastTrackIndex = clearCategory(30);
      // Runs for all three commands, after the flags or a category have been updated.
      navigator.saveSettings();
      Display.getDisplay(navigator).setCurrent(navigator.mainScreen);
   }

   /**
    * Nulls every slot of the category's point array without changing its length. It returns -1 for
    * the caller to store as the last route or track index.
    */
   private static int clearCategory(int category) {

      for (int point = 0; point < GeoData.instance.categories[category].points.length; point++)
         GeoData.instance.categories[category].points[point] = null;

      return -1;
   }
}
