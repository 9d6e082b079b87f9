public final class RouteHolder {

   ItemGroup[] items;

   RouteHolder(int n, ItemGroup[] items) {

      this.items = items;
   }
}
