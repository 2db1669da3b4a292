/*
 * Runs the opening story screen: it loads a header image and lays the long intro text into a
 * ScrollText below it. Each paint draws the image, the text and a skip label, and advances the
 * scroll on even frames. When the scroll's update returns true, or when skip is called, the
 * owner's dialog 1005 is started. Skip also detaches this screen from the owner and drops its
 * references, so paint needs a live owner and cannot run after skip.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IntroScreen {
	private Image[] images;
	private int counter;
	private ScrollText painter;
	private GameEngine owner;
	private String introText;
	private Image backgroundImage;
	/**
	 * Guards skip so its teardown and dialog start run at most once.
	 */
	private boolean active;
	private int scrollPos;
	private int scrollStep;
	private int lineHeight;
	private int textOffset;

	public IntroScreen(GameEngine owner) {
		this.images = null;
		this.counter = 0;
		this.painter = ScrollText.create();
		this.owner = null;
		this.introText = null;
		this.backgroundImage = null;
		this.active = true;
		this.scrollPos = 0;
		this.scrollStep = 0;
		this.lineHeight = 0;
		this.textOffset = 0;
		this.owner = owner;
		this.introText = "年轻的伊利丹曾是高等精灵中最具有天赋的一位魔法使用者,可是后来的他却没有走上正义的道路,贪婪的依赖和吞噬魔法,导致他几乎为魔法而疯狂.他为了得到魔法甚至不惜杀害同胞.后来事情被他的哥哥玛法里奥得知,他的哥哥深知必须要制止这样的行为,于是他永远囚禁了伊利丹,负责看守伊利丹的是典狱官-玛维影歌,并且从此向所有高等精灵定下禁令,任何人不得研习魔法.可是恐怖的事情发生了,伊利丹逃出了囚禁所.极度依赖魔法的伊利丹无法抑制对魔法的渴求,几近疯狂.就因为他需要吸食魔法能量,他几乎杀死了所有他能找到的魔法能量携带体(包括人),最后他发现一个叫洛丹伦的城市就存在有他所渴求的魔法能量,因此他几乎杀死了洛丹伦三分之一的法师部队.最后因为缺还是极度虚弱而败在了洛丹伦的手下,逃的不知所踪......";
		this.lineHeight = 40;
		this.textOffset = 62;

		// A missing image is only logged; layout and paint then treat its height as 0 and skip
		// drawing it.
		try {
			this.backgroundImage = Image.createImage("/ResMovie/yldback.png");
		} catch (IOException e) {
			System.out.println("初始化卷轴失败");
			e.printStackTrace();
		}

		// The text area starts 8px above the image bottom with a 2px left margin and spans the
		// screen width minus 4. Its height is what remains below the image, less one glyph width
		// and 4px. For example, a 240x320 screen with a 100px image gives x 2, y 92, width 236 and
		// height 216 minus the glyph width.
		this.painter.configure(this.introText, 2, 0 + (this.backgroundImage != null ? this.backgroundImage.getHeight() : 0) - 8, this.owner.screenWidth - 4, this.owner.screenHeight - (this.backgroundImage != null ? this.backgroundImage.getHeight() : 0) - TextPanel.charWidth(UiFonts.font) - 4, 1, UiFonts.font, 16777215, 16711680, false, false, 0);
	}

	public final boolean skip() {
		if (this.active) {
			this.owner.startDialog(1005);
			this.active = false;
			this.owner.introScreen = null;
			this.images = null;
			this.painter = null;
			this.owner = null;
			this.introText = null;
			this.backgroundImage = null;
		}

		// Returns false whether or not the teardown ran.
		return false;
	}

	public final void paint(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, this.owner.screenWidth, this.owner.screenHeight);
		if (this.backgroundImage != null) {
			graphics.drawImage(this.backgroundImage, 0 + this.owner.screenWidth / 2, 0, Graphics.HCENTER | Graphics.TOP);
		}

		graphics.setColor(0, 0, 0);
		// Blanks everything below the image before the text is drawn over it; the rectangle's
		// height overshoots the screen and is clipped.
		if (this.backgroundImage != null) {
			graphics.fillRect(0, 0 + this.backgroundImage.getHeight(), this.owner.screenWidth, this.owner.screenHeight);
		}

		this.painter.paint(graphics, true);
		// Scrolling advances only on even frameCounter values; a true result from update starts
		// dialog 1005, the same one skip starts.
		if (this.owner.frameCounter % 2 == 0 && this.painter.update(1, 8000L)) {
			this.owner.startDialog(1005);
		}

		graphics.drawString("跳过", this.owner.screenWidth - 2, this.owner.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
	}
}
