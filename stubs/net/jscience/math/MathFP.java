/*
 * Stand-in for MathFP, the outside fixed-point math library for CLDC that
 * Geo.distance and PositionForm call; no registry serves it. Only the three
 * members they call: values are longs with 16 fraction bits.
 */
package net.jscience.math;

public final class MathFP {

   private static final int FRACTION_BITS = 16;

   /** Makes a whole number fixed-point. */
   public static long toFP(long n) {

      return n << FRACTION_BITS;
   }

   /** Square root of a fixed-point value (integer Newton steps). */
   public static long sqrt(long v) {

      if (v <= 0) return 0;

      long x = v;
      long y = (x >> 1) + (x & 1);

      while (y < x) {

         x = y;
         y = (x + v / x) >> 1;
      }

      // sqrt(v / 2^16) * 2^16 = sqrt(v) * 2^8
      return x << (FRACTION_BITS / 2);
   }

   /** Renders a fixed-point value as decimal text with the given digits after the point, rounded. */
   public static String toString(long v, int digits) {

      long scale = 1;
      for (int i = 0; i < digits; i++) scale *= 10;

      long units = (v * scale + (1L << (FRACTION_BITS - 1))) >> FRACTION_BITS;

      String fraction = "" + (scale + units % scale);

      return units / scale + "." + fraction.substring(1);
   }
}
