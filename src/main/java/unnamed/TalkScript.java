/*
 * Loads a dialogue script from /ResTalk/Talk<id>.tk: its texts, portrait numbers, an autoplay flag
 * and an id. One BoundedCounter serves as the cursor for both texts and portraits, so nextText and
 * currentPortrait stay in step. isAtEnd treats scripts without autoplay as finished at once and
 * autoplay scripts as finished when the cursor reaches its max.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class TalkScript {
	private String[] texts;
	private int[] portraits;
	private BoundedCounter cursor;
	private boolean autoPlay;
	private int id;

	public final int getId() {
        return id;
	}

    public TalkScript(int fileId) {
        this.texts = null;
        this.portraits = null;
        this.cursor = null;
        this.autoPlay = false;
        this.id = 0;
        this.loadTalk(fileId);
        // The cursor is created only after loadTalk has filled texts, and its range follows the
        // text count.
        this.cursor = new BoundedCounter(0, this.texts.length, 0);
    }

    /**
     * Returns false before the cursor exists. Otherwise it returns true for scripts without
     * autoplay, and for autoplay scripts only once the cursor is at its max.
     */
    public final boolean isAtEnd() {
        if (this.cursor == null) {
            return false;
        } else {
            return !this.autoPlay ? true : this.cursor.isAtMax();
        }
    }

    public final boolean isAutoPlay() {
        return this.autoPlay;
    }

    public final String randomText() {
        return this.texts[this.cursor.randomize()];
    }

    /**
     * Ignores index and always returns the first text.
     */
    public final String getDefaultText(int index) {
        return this.texts[0];
    }

    public final String nextText() {
        this.cursor.incrementToMax();
        return this.texts[this.cursor.getCurrent()];
    }

	public final int currentPortrait() {
        // The portraits are indexed by the same cursor as texts, so portraits needs at least as many
        // entries as texts.
        return this.portraits[this.cursor.getCurrent()];
	}

	/**
	 * The file holds, in order: text count, UTF texts, portrait count, int portraits, the autoplay
	 * flag, then the script's id.
	 */
	private void loadTalk(int talkId) {
		DataInputStream in = null;

		// When a read fails, the error and talk id are printed and the stream is closed. Fields
		// not yet read keep the defaults set in the constructor.
		try {
			in = new DataInputStream(this.getClass().getResourceAsStream((new StringBuffer("/ResTalk/Talk")).append(talkId).append(".tk").toString()));
            this.texts = new String[in.readInt()];

			for(int idx = 0; idx < this.texts.length; ++idx) {
                this.texts[idx] = in.readUTF();
			}

			this.portraits = new int[in.readInt()];

			for(int idx = 0; idx < this.portraits.length; ++idx) {
                this.portraits[idx] = in.readInt();
			}

            this.autoPlay = in.readBoolean();
            this.id = in.readInt();
			in.close();
		} catch (IOException e) {
			System.out.println((new StringBuffer("对话加载错误")).append(talkId).toString());
			e.printStackTrace();

			try {
				in.close();
			} catch (IOException closeError) {
				closeError.printStackTrace();
			}
		}

	}
}
