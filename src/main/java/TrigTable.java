/**
 * Provides integer sine and cosine from a fixed 72-entry lookup table, built by createTable
 * because the constructor is private. Angles in degrees are wrapped into 0 to 359 and then divided
 * by 5, which truncates to the step below. For example, 47 maps to index 9 and gives 707 for both,
 * while -10 wraps to 350, index 70, giving cos 985 and sin -174. sin and cos read columns 1 and 0
 * of the same row.
 */
public final class TrigTable {

   private int[][] table;


   private TrigTable(int[][] table) {

      this.table = table;
   }

   public final static TrigTable createTable( ) {

      /*
       * Cosine and sine in 5 degree steps, as {cos, sin} pairs
       * scaled by 1000 to avoid floating point arithmetic.
       */
      final int fix = 1000;

      int[][] table = {
         {fix, 0}, {996, 87}, {985, 174}, {966, 259}, {940, 342}, {906, 423}, {866, 500}, {819, 574},
         {766, 643}, {707, 707}, {643, 766}, {574, 819}, {500, 866}, {423, 906}, {342, 940}, {259, 966},
         {174, 985}, {87, 996}, {0, fix}, {-87, 996}, {-174, 985}, {-259, 966}, {-342, 940}, {-423, 906},
         {-500, 866}, {-574, 819}, {-643, 766}, {-707, 707}, {-766, 643}, {-819, 574}, {-866, 500}, {-906, 423},
         {-940, 342}, {-966, 259}, {-985, 174}, {-996, 87}, {-fix, 0}, {-996, -87}, {-985, -174}, {-966, -259},
         {-940, -342}, {-906, -423}, {-866, -500}, {-819, -574}, {-766, -643}, {-707, -707}, {-643, -766},
         {-574, -819}, {-500, -866}, {-423, -906}, {-342, -940}, {-259, -966}, {-174, -985}, {-87, -996},
         {0, -fix}, {87, -996}, {174, -985}, {259, -966}, {342, -940}, {423, -906}, {500, -866}, {574, -819},
         {643, -766}, {707, -707}, {766, -643}, {819, -574}, {866, -500}, {906, -423}, {940, -342}, {966, -259},
         {985, -174}, {996, -87}
      };

      return new TrigTable(table);
   }
   
   private static int angleIndex(int angle) {

      while (angle >= 360) angle -= 360;
      while (angle < 0) angle += 360;

      return angle / 5;
   }

   public final int sin(int angle) {

      return table[angleIndex(angle)][1];
   }

   public final int cos(int angle) {

      return table[angleIndex(angle)][0];
   }
}
