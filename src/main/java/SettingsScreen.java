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

   SettingsScreen(GeoNavigator tm) {

      super("mGeoNavigator");
      options = new ChoiceGroup("настройки", Choice.MULTIPLE);
      options.append("коорд. мрежа", null);
      options.append("хоризонтали", null);
      options.append("скала компас", null);
      options.append("маршрут и следа", null);
      options.append("справка в маршрут", null);
      options.append("цял екран", null);
      options.setSelectedIndex(0, GeoNavigator.routeMode);
      options.setSelectedIndex(1, GeoNavigator.autoZoom);
      options.setSelectedIndex(2, GeoNavigator.showDistance);
      options.setSelectedIndex(3, GeoNavigator.showAzimuth);
      options.setSelectedIndex(4, GeoNavigator.showNames);
      options.setSelectedIndex(5, GeoNavigator.metricUnits);
      append(options);

      setCommandListener(this);
      addCommand(GeoNavigator.deleteRouteCommand);
      addCommand(GeoNavigator.deleteNextCommand);
      addCommand(GeoNavigator.backCommand);
      Display.getDisplay(tm).setCurrent(this);
   }
   
   public final void commandAction(Command c, Displayable s) {

      if (c == GeoNavigator.backCommand) {
         boolean[ ] val = new boolean[options.size( ) ];
         options.getSelectedFlags(val);
         GeoNavigator.routeMode = val[0];
         GeoNavigator.autoZoom = val[1];
         GeoNavigator.showDistance = val[2];
         GeoNavigator.showAzimuth = val[3];
         GeoNavigator.showNames = val[4];
         GeoNavigator.metricUnits = val[5];

      } else if (c == GeoNavigator.deleteRouteCommand)
         GeoData.memorySlots29 = clearCategory(29);
      else if (c == GeoNavigator.deleteNextCommand)
         GeoData.memorySlots30 = clearCategory(30);
      navigator.saveSettings();
      Display.getDisplay(navigator).setCurrent(navigator.mainScreen);
   }

   private static int clearCategory(int category) {

      for (int point = 0; point < GeoData.instance.categories[category].points.length; point++)
         GeoData.instance.categories[category].points[point] = null;

      return -1;
   }
}
