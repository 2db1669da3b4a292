/*
 * Plays one of two looping MIDI tracks through a single Player. play closes any previous player,
 * then realizes a new one from the bundled resource and loops it endlessly. setEnabled starts or
 * stops that player and ignores a missing or closed one.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * 游戏音乐
 * 
 */
public final class MusicPlayer {

	private static final String[] TRACKS = {
			// 播放普通音乐
			"/Media/normal.mid",

			"/Media/attack.mid" };

	private Player player = null;

	/**
	 * 加载游戏音乐
	 * 
	 * @param index
	 *            音乐索引值
	 * @param on
	 *            确认播放开关
	 */
	public final void play(int index, boolean on) {

		// An out-of-range index returns at once and leaves the current player as it is.
		if (index < 0 || index >= TRACKS.length)
			return;

		try {

			if (player != null) {
				player.close();
			}

			player = Manager.createPlayer(getClass()
					.getResourceAsStream(TRACKS[index]), "audio/midi");
			player.realize();

			player.setLoopCount(-1);

			// With on false, the new track is realized but stays stopped until setEnabled(true).
			if (on)
				setEnabled(on);

		} catch (Exception e) {
			System.out.println("音乐加载错误");
			e.printStackTrace();
		}
	}

	public final void setEnabled(boolean on) {

		try {

			if (player == null || player.getState() == Player.CLOSED)
				return;
			if (on) {
				player.start();
			} else {
				player.stop();
			}
		} catch (MediaException e) {
			System.out.println("设置音乐开关错误" + e);
			e.printStackTrace();
		}
	}

}
