/*
 * A counter kept within min and max that belongs to one object id; its display text is the label
 * of the item read from that id's resource file when it is constructed, and offsetCurrent moves
 * the count while keeping it in range.
 */
package unnamed;

public final class CObjectCounter extends BoundedCounter {
	private String text;
	private int objectId;

	public CObjectCounter(int min, int max, int current, int objectId) {
		super(min, max, current);
		this.objectId = objectId;
		// The resource path is built from the id, so id 7 reads /ResCObject/CObject7.cob.
		this.text = Item.readItem(objectId, this.getClass().getResourceAsStream((new StringBuffer("/ResCObject/CObject")).append(this.objectId).append(".cob").toString())).getLabel();
	}

	public final String getText() {
		return this.text;
	}

	public final int getObjectId() {
		return this.objectId;
	}

	/**
	 * The delta is added first and the result then clamped: with min 0, max 10 and current 8, a
	 * delta of 5 leaves 10 and a delta of -20 leaves 0.
	 */
	public final void offsetCurrent(int delta) {
		this.current += delta;
		if (this.current >= this.max) {
			this.current = this.max;
		} else {
			if (this.current < this.min) {
				this.current = this.min;
			}

		}
	}
}
