/**
 * Wraps the ItemGroup array it is given; the color argument is not kept.
 */
public final class RouteHolder {

   ItemGroup[] entries;

   RouteHolder(int color, ItemGroup[] entries) {

      this.entries = entries;
   }
}
