package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 对话类，支持自动翻页。分页显示，点击时如果当前页未显示完，则跳过当前页的显示过程。如果点击时当前页显示完了，则向下一页进入。
 */
public final class TalkDialog extends NumericScreen {
	/** 背景图片 */
	private Image background = null;
	/** 文本面板  */
	private TextPanel textView = null;
	/** 对话脚本 */
	private TalkScript talk = null;
	/** 头像 */
	private SpriteSheet head = null;
	/** 本对话所属的容器 */
	private GameEngine owner = null;

	/** @param argHost 所属的容器 */
	public TalkDialog(GameEngine argHost) {
		owner = argHost;
		loadBackground("/ResTalkManage/talk.png");
		loadHead("/ResTalkManage/head.png");
		// background must have loaded; a failed load leaves it null and these size reads fail.
		originX = (owner.screenWidth - background.getWidth()) / 2;
		originY = owner.screenHeight - background.getHeight();
		int paddingLeft = 18;
		int paddingTop = 3;
		int paddingRight = 14;
		int paddingBottom = 3;
		Font font = UiFonts.font;
		textView = new TextPanel();
		textView.configure(
			originX + paddingLeft, 
			originY + paddingTop,
			background.getWidth() - paddingLeft - paddingRight, 
			background.getHeight() - paddingTop - paddingBottom, 
			1, 
			2,
			font, 
			255, 
			0xffffff, 
			0xb0c4de,
			-2, 
			-2);
	}

	/**
	 * 装载头像
	 * 
	 * @param path
	 *            path
	 */
	private void loadHead(String path) {
		try {
			head = new SpriteSheet(Image.createImage(path), 5, 2, 0);
		} catch (IOException e) {
			System.out.println("对话管理器资源图" + e);
		}
	}

	/**
	 * 装载背景图
	 * 
	 * @param path
	 *            path
	 */
	private void loadBackground(String path) {
		try {
			// The background is mirrored and its colors replaced before use.
			background = SpriteSheet.mirrorAndReplaceColor(Image.createImage(path), -1);
		} catch (IOException e1) {
			System.out.println("对话管理器背景加载失败" + e1);
		}
	}
	
	public final boolean remove(int argOpt) {
		return false;
	}

	/** @return 是否可见 */
	public final boolean isActive() {
		return active;
	}
	
	public final boolean accept(Object argItem) {
		if (argItem != null) {
			talk = (TalkScript) argItem;
			// Auto-play scripts start from default text 0; others start from a random text.
			if (talk.isAutoPlay()) {
				textView.setText(talk.getDefaultText(0));
			} else {
				textView.setText(talk.randomText());
			}
		} return false;

	}
	
	public final boolean accept(Object o, int a) {
		return false;
	}

	/** @param argVisible 可见状态 */
	public final void setActive(boolean argVisible) {
		active = argVisible;
		if (active) {
			// Opening resets the text view, then requests garbage collection.
			textView.reset();
			System.gc();
		}
	}

	/** @return 切换可见状态 */
	public final boolean toggleActive() {
		setActive(!active);
		return active;
	}

	/**
	 * Every key input closes an active dialog and reports handled.
	 */
	public final boolean onDown() {
		if (active) {
			setActive(false);
		}
		return true;
	}

	public final boolean onUp() {
		if (active) {
			setActive(false);
		}
		return true;
	}

	public final boolean onLeft() {
		if (active) {
			setActive(false);
		}
		return true;
	}

	public final boolean onRight() {
		if (active) {
			setActive(false);
		}
		return true;
	}
	
	public final void tick(long time) {
		if (active) {
			textView.advanceLine();
		}
	}
	
	public final void paint(Graphics g) {
		if (active) {
			g.drawImage(background, originX, originY, 0);
			// The portrait is drawn only when the value fits the sheet's frame count, 5 times 2 by
			// the loader arguments.
			if (talk.currentPortrait() < head.getCols() * head.getRows()) {
				head.setFrame(talk.currentPortrait());
				head.drawFrameAt(g, originX, originY + 3, Graphics.BOTTOM | Graphics.LEFT);
			}
			textView.paint(g);
		}
	}

	/**
	 * 对话 talkId 是否已显示完毕
	 * 
	 * @param talkId
	 *            对话编号
	 * @return 是否已显示完毕
	 */
	public final boolean isFinished(int talkId) {
		if (talk != null) {
			if (talk.getId() == talkId) {
				// Only when the script id equals talkId and the text and page are shown in full;
				// the view is then reset.
				boolean finished = talk.isAtEnd() && textView.isTextDone() && textView.isPageDone();
				if (finished) {
					textView.reset();
				}
				return finished;
			}
		}
		return false;
	}

	/**
	 * 显示全部字
	 * @return 是否完成自动播放
	 */
	public final boolean update() {
		boolean finished = false;
		if (active) {
			// An auto-play script at its last line closes once its text is fully shown.
			finished = talk.isAutoPlay() && talk.isAtEnd() && textView.isTextDone();
			if (finished) {
				setActive(false);
			} else if (!textView.isPageDone()) {
				textView.showAll();
			} else if (textView.isTextDone()) {
				if (talk.isAutoPlay()) {
					textView.setText(talk.nextText());
				} else {
					textView.setText(talk.randomText());
				}
			} else {
				textView.nextPage();
			}
		} return finished;
	}

}
