public final class RouteHolder {

   ItemGroup[] entries;

   RouteHolder(int n, ItemGroup[] items) {

      this.entries = items;
   }
}
