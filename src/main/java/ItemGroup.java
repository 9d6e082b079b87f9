public final class ItemGroup {
	IntPair[] vertices;
	int level;

	ItemGroup(int count, IntPair[] items) {
		level = count;
		vertices = items;
	}
}
