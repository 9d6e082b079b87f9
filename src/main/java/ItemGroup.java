/**
 * Pairs a level number with an array of IntPair vertices, stored as given.
 */
public final class ItemGroup {
	IntPair[] vertices;
	int level;

	ItemGroup(int level, IntPair[] vertices) {
		this.level = level;
		this.vertices = vertices;
	}
}
