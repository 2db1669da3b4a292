/*
 * A mutable 2D float vector with helpers for the unit direction between two points and for a
 * length from components; a zero-length direction comes back as (0, 0).
 */
package unnamed;

public final class Vector2 {
	public float x = 0.0F;
	public float y = 0.0F;

	public Vector2(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public static Vector2 normalizedDirection(Vector2 from, Vector2 to) {
		Vector2 delta = new Vector2(to.x - from.x, to.y - from.y);
		float magnitude = delta.x * delta.x + delta.y * delta.y;
		if (magnitude > 0.0F) {
			magnitude = (float)Math.sqrt(delta.x * delta.x + delta.y * delta.y);
			delta.x /= magnitude;
			delta.y /= magnitude;
		}

		return new Vector2(delta.x, delta.y);
	}

	public static float length(float dx, float dy) {
		return (float)Math.sqrt(dx * dx + dy * dy);
	}
}
