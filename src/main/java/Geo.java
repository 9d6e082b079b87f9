/*
 * Formats map coordinates and durations as text, and computes a scaled planar distance with MathFP
 * fixed-point arithmetic.
 */
import net.jscience.math.MathFP;

public final class Geo {

   public static String formatLatitude(int lat) {  

      // The latitude count is mirrored before formatting, so 0 becomes 19999.
      lat = 20000 - lat - 1;

      return formatDegrees(40, 36, lat);     
   }
   
   public static String formatLongitude(int lon) {     

      return formatDegrees(20, 28, lon);     
   }

   /**
    * Adds seks seconds to the base degr°min' and carries upward. With base 20°28' and 3000
    * seconds, this gives 50 minutes and 0 seconds, then 78 minutes, then 21°18'0".
    */
   private static String formatDegrees(int degr, int min, int seks) {

      int newMin = seks / 60;
      seks -= newMin * 60;

      min += newMin;

      degr += (min / 60);
      min = min - ((min / 60) * 60);

      return "" + degr + '°' + min + '\'' + seks + '"';
   }

   /**
    * 125 gives "2 h 5 min", 120 gives "2 h " and 0 gives an empty string.
    */
   public static String formatDuration(int min) {

      int hr = min / 60;
      min -= hr * 60;
      String txt = "";

      if (hr > 0) {

         txt += hr + " h ";
      }

      if (min > 0) {

         txt += min + " min";
      }

      return txt;
   }

   public static int normalizeDegrees(int degrees) {

      if (degrees > 360)
         degrees -= 360;

      if (degrees < 0)
         degrees += 360;

      return degrees;
   }

   /**
    * Scales the differences by 232 and 308, takes the fixed-point root of the sum of squares and
    * divides that fixed-point value by 1000; zero on both axes yields 0.
    */
   public static long distance(long xdiff, long ydiff) {

      long distance = -1;

      final long f = 232, g = 308;
               
      xdiff *= f;
      ydiff *= g;
               
      if (xdiff < 0) xdiff *= -1;
      if (ydiff < 0) ydiff *= -1;
    
      if (xdiff == 0)
         distance = MathFP.toFP(ydiff);
      else if (ydiff == 0)
           distance = MathFP.toFP(xdiff);
      else if (xdiff != 0 && ydiff != 0)
              distance = MathFP.sqrt(MathFP.toFP(xdiff * xdiff + ydiff * ydiff));
                  
      return distance / 1000;
   }
}
