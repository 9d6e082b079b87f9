/*
 * Bundles a named group of waypoints with a list icon and a minimum zoom; the icon comes from a
 * PNG resource named by the icon path, and a drawn image is used when loading fails.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Category {

   String name;
   Waypoint[] points;
   Image image;
   String imagePath;
   int minZoom;


   Category(String name, String iconPath, int color, int minZoom, Waypoint[ ] points) {

      this.name = name;
      Image image;
      try { image = Image.createImage("/" + iconPath + ".png"); }
      catch (IOException e) {
         
         // No icon file: draw a small green dot instead.
         image = Image.createImage(9, 9);
         Graphics g = image.getGraphics();
         g.setColor(0xFF00);
         g.fillArc(0, 0, 9, 9, 0, 360);
         // Copying the drawn image gives an immutable image.
         image = Image.createImage(image);
      }
      this.image = image;

      this.points = points;
      imagePath = iconPath;
      this.minZoom = minZoom;
   }
}
