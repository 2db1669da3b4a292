/*
 * Draws the in-game HUD and its side screens: a status image of the selected actor, a mini map,
 * soft-key labels and a scrolling tip line, plus the save-slot, sound and load screens. The
 * constructor loads every image first, because the map rectangle and the tip line layout are sized
 * from those images. tick slides the mini map and status panel away while the selected actor
 * stands in their rectangles, and paint draws them at the offsets tick leaves. The key handlers
 * branch on engine.getState() and panelState, and the save path runs through confirmSave. The
 * floating-text fields are static and shared by every instance.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏HUD界面。
 * <p>
 * 显示游戏时的各种HUD元素(要点有):
 * 头像HUD 小地图HUD
 * <br>角色状态HUD: HP、MP、EXP
 * <br>物品项HUD: 物品、任务。
 * <br>指示UI
 * <p>
 * 部分消息/UI将直接绘入到图像里，不作过多的堆砌。
 */
public final class HudScreen extends NumericScreen {


	private GameEngine engine = null;

	private SpriteSheet missionIcons = null;
    private Image itemImage = null;
    /**
     * HP & MP & EXP
     */
    private Image hpImage = null;
	private Image mpImage = null;
	private Image expImage = null;
    /**
     * 角色状态背景UI板
     */
	private Image panelImage = null;
    /**
     * 世界小地图
     */
	private Image smallMap = null;
    /**
     * 软键盘
     */
	private Image buttonImage = null;
	private Image buttonStringImage = null;

    /**
     * 小地图所占的屏幕矩形，主角走进该区域时小地图将会隐藏
     */
	private Rect mapRect = null;
	/**
	 * Left at 0 when smallmap.png fails to load; setMapDots and the player dot in paint scale by
	 * these sizes.
	 */
	private int smallMapWidth = 0;
	private int smallMapHeight = 0;
	/**
	 * mapX is fixed in the constructor. tick moves mapY between mapRect.posY - mapRect.height
	 * (hidden above the screen) and mapRect.posY plus the item bar height.
	 */
	private int mapX = 0;
	private int mapY = 0;

	// 主角状态画面的显示位置，被主角走过的地方将会进行隐藏
	private Rect panelRect = null;
	private int panelScrollX = 0;
	/**
	 * Vertical offset of statusImage in paint. tick moves it in steps of 6, down to at most
	 * -panelRect.height while the actor is inside panelRect and back up to panelRect.posY
	 * otherwise.
	 */
	private int panelScrollY = 0;

	//要显示状态的角色光标
	private BoundedCounter selector = null;

	// npc弹出选项框
	private FrameStrip npcMenu = null;
	private Image bgImage = null;

	private Image loadBackground = null;
	private Image loadItemImage = null;
	// 在多个存档之间切换
	private BoundedCounter saveSlotSelector = null;
	// 切换界面
	private int panelState = -1;
	private SpriteSheet mediaIcons = null;

	// 计时器
	private CountdownTimer saveTimer = null;

    /**
     * 滚动显示提示的消息框
     */
    private ScrollText tipText = ScrollText.create();
	private Image statusImage = null;

    /**
     * 一些小wiki
     */
	private final String tips[] = {
			"*" + "其实每个城镇的旅店是用来保存进度的" + "*",
			"*" + "按键M是查看地图的快捷键" + "*",
			"*" + "按键L是任务查看的快捷键" + "*",
			"*" + "按键O是当前显示角色切换的快捷键，某些物品，使用的时候只对当前显示的角色有效" + "*",
			"*"
					+ "按键P是查看背包和角色的快捷键，当物品已经被选择时，可以按下左右键来取消已经选择的物品"
					+ "*",
			"*" + "按键K是打开技能栏的快捷键" + "*",
			"*" + "在某些友善的地图区域会有专门的飞行员提供强大的交通工具--飞机" + "*",
			"*" + "如果你想看时间，只需要打开地图就可以了，不用退出游戏" + "*",
			"*" + "背包要是满了，那么怪物掉落的物品将不能被拾取" + "*",
			"*" + "当背包栏满的时候，新的大背包将会替换已经装备的小背包，而且替换下来的背包不返还" + "*",
			"*" + "玩家升级之后，可能会获得新的技能" + "*", "*" + "微缩地图的绿色点表示出口" + "*",
			"**" + "按键U可以隐藏UI，隐藏UI可以提高游戏速率",
			"*" + "移动还可以这样-上/W，下/X，左/A，右/D，中心键/S" + "*",
			"*" + "用来换高级装备的徽章，都可以在达隆郡的走私商人那里买到，不过价格不菲！" + "*",
			"*" + "达隆郡的走私商人会出售各种珍惜物品！" + "*" };

    /**
     * 记录同屏幕小怪的分布信息
     */
	private short[][] mapDots = null;
	
	// 剧情提示
	private MessageBox dialog = null;
	private CountdownTimer dialogTimer = null;
	
	
	/**
	 * These fields are static, so every instance shares one floating message, and
	 * clearFloatingText can reset it without an instance; the constructor reuses an existing timer
	 * and effect.
	 */
	private static ActionResource floatingEffect = null;
	private static String floatingText;
	private static boolean floatingVisible = false;
	private static CountdownTimer floatingTimer;
	/**
	 * The effect is drawn at this point; showMessage places the text 5 pixels above its y.
	 */
	private int[] floatingDefaultPos = {152, 132};
	private int[] floatingPos = null;

	private static SpriteSheet keyHintImage = null;
	static {
	// Loaded once when the class is loaded. On failure only a message is printed and keyHintImage
	// stays null.
	try {
			keyHintImage = new SpriteSheet(Image.createImage("/ResCGame/keyfire.png"), 1, 2, 0);
		} catch (IOException e) {
			System.out.println("加载按钮提示图错误");
		}
}
	
	
	
	/**
	 * 创建加载HUD管理器。
	 * 
	 * @param owner
	 *            游戏引擎对象。
	 */
	public HudScreen(GameEngine owner) {

		this.engine = owner;

		// Cursor over engine.actors; it picks the actor shown in the status image and located on
		// the mini map.
		selector = new BoundedCounter(0, 3, 0);

		try {
			npcMenu = new FrameStrip(Image.createImage("/ResUI/npcmenu.png"),
					2, 3, 3, null);
		} catch (IOException e) {
			System.out.println("NPC菜单出错");
			e.printStackTrace();
		}
		
		// The image loaders must run before the map sizes and the tip line layout below, since
		// both read the loaded images.
		loadHudImages();
		
		loadSoftKeyImages();

		if (smallMap != null) {
			smallMapWidth = smallMap.getWidth();
			smallMapHeight = smallMap.getHeight();
		}

		// Right-aligns the map with a 5 pixel margin. For example, a 240 wide screen and a 60 wide
		// map give mapX = 175.
		mapX = engine.screenWidth - smallMapWidth - 5;
		mapY = 0;
		mapRect = new Rect(mapX, mapY, smallMapWidth, smallMapHeight);

		panelScrollX = 0;
		panelScrollY = 0;
		// 46x28 matches the status image that refresh creates, so the hide area is the panel's own
		// footprint.
		panelRect = new Rect(0, panelScrollY, 46, 28);

		saveSlotSelector = new BoundedCounter(0, 2, 0);

		saveTimer = new CountdownTimer(2000L);
		
		dialogTimer = new CountdownTimer(1800L);
		

		// 消息框位置与跑马灯的滚动文字
		final int tipTextHeight = TextPanel.charWidth(UiFonts.font) + 5;
		// The tip line sits between the two soft-key images: it starts after the left button, is
		// narrower by two button widths, and sits 2 pixels above the bottom. buttonImage must
		// already be loaded at this point.
		tipText.configureLayout(originX + buttonImage.getWidth(), //
				originY + (engine.screenHeight - tipTextHeight - 2), //
				engine.screenWidth - (buttonImage.getWidth() << 1),
				tipTextHeight, 3, 0xffd700, 0xff0000, 2,
				UiFonts.font, false, false);

		dialog = MessageBox.create(engine);
		
		floatingTimer = floatingTimer == null ? new CountdownTimer() : floatingTimer;
		floatingEffect = floatingEffect == null ? new ActionResource(10003, ActionResource.sdExt) : floatingEffect;
		floatingPos = new int[2];
	}

	// HUD 中角色状态的头像
	public final void refresh() {
		// A new 46x28 image is composed on every call and then replaces the old one.
		statusImage = Image.createImage(46, 28);
		final Graphics g = statusImage.getGraphics();
		final int panelX = 0;
		final int panelY = 0;
		if (itemImage != null) {
			// 上半部，红绿蓝条部分
			g.drawImage(panelImage, panelX, panelY, 0);
		}
		// 血量剩余显示，残缺的程度
        final int topMargin = 26;
		final int hpOffsetWidth = 2;
		
		if (hpImage != null) {
			// HP bar height is imageHeight * current / (max - 1), taken modulo imageHeight + 1. It
			// is drawn bottom-anchored at row 26, so it grows upward. For example, height 20,
			// current 50 and max 101 give 20*50/100 = 10 pixels. The counter's max must be above
			// 1.
			g.drawRegion(
					hpImage,
					0,
					0,
					hpImage.getWidth(),
					(hpImage.getHeight() * engine.actors[selector
							.getCurrent()].hpCounter.getCurrent() / (engine.actors[selector
							.getCurrent()].hpCounter.getMax() - 1))
							% (hpImage.getHeight() + 1), 0,
					hpOffsetWidth + panelX, topMargin + panelY,
					Graphics.BOTTOM | Graphics.LEFT);
		}

		// 魔法值满瓶显示
		if (mpImage != null) {
			// MP uses the same height formula as HP, drawn at x 39.
			g.drawRegion(
					mpImage,
					0,
					0,
					mpImage.getWidth(),
					(mpImage.getHeight() * engine.actors[selector
							.getCurrent()].mpCounter.getCurrent() / (engine.actors[selector
							.getCurrent()].mpCounter.getMax() - 1))
							% (mpImage.getHeight() + 1), 0,
					39 + panelX,
					topMargin + panelY, Graphics.BOTTOM | Graphics.LEFT);

		}

		// 绘制下半部的EXP状态条
		if (expImage != null) {

			// EXP scales the width instead of the height: width * current / (max - 1), taken
			// modulo width + 1, drawn from (10, 21) with a top-left anchor.
			g.drawRegion(
					expImage,
					0,
					0,
					(expImage.getWidth() * engine.actors[selector.getCurrent()].expCounter
							.getCurrent() / (engine.actors[selector.getCurrent()].expCounter
							.getMax() - 1))
							% (expImage.getWidth() + 1), expImage.getHeight(),
					0, panelX + 10, 21 + panelY,
					0);
		}
		
		// 主人公的状态画面也加了显示的头像
		if (engine != null && engine.hud.getSelectedActor() != null) {
			// The selected actor's sprite is drawn into the image at (10, 2) as the portrait.
			engine.hud.getSelectedActor().draw(g, 10, 2);

		}
		// The whole composed status image is rebuilt. refresh must be called again
		// whenever the shown role or its counters change.
		statusImage = SpriteSheet.replaceColor(statusImage, -1);

	}

	public final void setDialogVisible(boolean visible) {
		dialog.setActive(false);
	}

	public final void showMessage(String msg) {
		// Starting dialogTimer lets paintOverlay page through the text on its own.
		dialog.showText(msg, 0xbff, UiFonts.font);
		dialogTimer.setRunning(true);
	}
	
	public final void showMessages(String[] msg) {
		dialog.showLines(msg, 0xbff, UiFonts.font);
		dialogTimer.setRunning(true);
	}
	
	public final void nextMessage() {
		dialog.update();
	}
	
	public final boolean isMessageDone() {
		return dialog.isFinished();
	}
	
	public final void paintOverlay(Graphics g) {
		dialog.paint(g, 10);
		// Auto-paging is skipped while the engine is in state 130. On each expiry the dialog
		// advances one step, and the timer keeps running only while the dialog is unfinished.
		if (engine.getState() != 130 && dialogTimer.checkExpired()) {
			dialogTimer.setRunning(! dialog.isFinished());
			dialog.update();
		}
		
	}
	
	public static final void paintPrompt(Graphics g, int x, int y, int key) {
		// Draws the current frame and then advances it, so the hint animates once per call.
		keyHintImage.drawFrameAt(g, x, y, Graphics.HCENTER | Graphics.VCENTER);
		keyHintImage.nextFrame();
	}
	
	
	

	/**
	 * 根据主角的位置滑动小地图和状态画面。
	 * <p>
	 * 主角走进小地图或状态画面所在的区域时将其移出屏幕，离开后再移回。
	 */
	public final void tick(long delta) {

		// 保证Hud Active时才处理
		if (!active) {
			return;
		}

		// 判断主角在小地图上的位置然后进行移动小地图屏幕效果
		if (mapRect.contains(
				engine.actors[selector.getCurrent()].x,
				engine.actors[selector.getCurrent()].y)) {
			if (mapY > mapRect.posY - mapRect.height) {
				mapY -= 6;
			}
		} else {
			// Otherwise the map slides back down. An overshoot is snapped to rest below the item
			// bar. For example, with a 16 pixel bar, mapY goes 0, 6, 12, 18 and is then set back
			// to 16.
			if (mapY < mapRect.posY + itemImage.getHeight()) {
				mapY += 6;
			} else {
				if (mapY > mapRect.posY)
					mapY = mapRect.posY + itemImage.getHeight();
			}
		}
		if (panelRect.contains(engine.actors[selector.getCurrent()].x,
				engine.actors[selector.getCurrent()].y)) {
			// For the 28 high panel, the offset steps 0, -6 ... -24, -30 and then stops.
			if (panelScrollY > -panelRect.height) {
				panelScrollY -= 6;
			}

		} else {
			if (panelScrollY < panelRect.posY) {
				panelScrollY += 6;
			}

		}

	}

	/**
	 * 根据地图初始化加载时设置地图怪物的数量和地图的大小。
	 * <p>
	 * 根据这些信息来计算怪物小红点描绘显示的位置信息,并加载到缓冲区数组.
	 * 
	 * @param arrs
	 *            怪物位置的信息。
	 * @param width
	 *            地图的宽度,以格子为单位。
	 * @param height
	 *            地图的高度,以格子为单位。
	 */
	public final void setMapDots(int arrs[][], int width, int height) {
		// 得到该地图小怪的个数
		mapDots = new short[arrs.length][2];
		for (int i = 0; i < arrs.length; i++) {
			// For example, a 60 pixel map, columns 10 + 2 and a 40 cell width give 60*12/40 = 18.
			mapDots[i][0] = (short) (smallMapWidth
					* (arrs[i][1] + arrs[i][5]) / width);
			mapDots[i][1] = (short) (smallMapHeight
					* (arrs[i][0] + arrs[i][6]) / height);
		}
	}

	// 画NPC浮窗
	public final void paintNpcMenu(Graphics g, int posX, int posY) {
		npcMenu.paint(g, posX, posY);
	}

	public final int getNpcMenuIndex() {
		return npcMenu.getSelected();
	}

	/**
	 * Draws all set up HUD elements.
	 * 
	 * @param g
	 *            画笔。
	 */
	public final void paint(Graphics g) {

		if (!active) {
			return;
		}

		g.setColor(0xffff00);

		// Soft keys are hidden in state 40. Otherwise label row 1 is on the left and row 0 on the
		// right.
		if (engine.getState() != 40) {
			paintSoftKeys(g, 1, 0);
		}
		
		if (statusImage != null) {
			g.drawImage(statusImage, 0, panelScrollY, 0);
		}
		
		final int mapX_ = mapX;
		final int mapY_ = mapY;
		
		
		
		if (smallMap != null) {
			g.setColor(0xff0000);
			g.drawImage(smallMap, mapX_, mapY_, 0);

			// The red 2x2 dot is the selected actor, scaled from world map cells and offset 3
			// pixels into the map frame. For example, mapX 175, width 60, cell 20 of 40 gives x =
			// 175 + 3 + 30 = 208.
			g.fillRect(mapX_ + 3 + smallMapWidth
					* (engine.actors[selector.getCurrent()].getMapX())
					/ (engine.world.getMapWidth()),
					mapY_ + 3 + smallMapHeight
							* (engine.actors[selector.getCurrent()]
									.getMapY())
							/ (engine.world.getMapHeight()), 2, 2);

			if (mapDots != null) {
				g.setColor(0x00ff00);
				for (int i = 0; i < mapDots.length; i++) {
					// The monster dots from setMapDots are drawn green and use no 3 pixel offset.
					g.fillRect(mapX_ + mapDots[i][0], mapY_ + mapDots[i][1], 2,
							2);
				}
			}
			// The item bar is right-aligned at the top and the world title is drawn over it. Both
			// are drawn only when the mini map exists.
			g.drawImage(itemImage, engine.screenWidth, 0, Graphics.RIGHT | Graphics.TOP);

			g.setFont(UiFonts.font);

			TextPanel.drawOutlinedString(g, engine.world.getTitle(), engine.screenWidth - 4,
					0, 0xff8c00, 0, Graphics.RIGHT | Graphics.TOP);
		}
		

		// The tip line shows only while actors[0] is not moving. It advances on even frames, and a
		// new random tip is set whenever update returns true.
		if (itemImage != null && !engine.actors[0].isMoving()) {

			tipText.paint(g, false);

			if (engine.frameCounter % 2 == 0) {
				// 消息框会不停的刷新
				// 当结束时,重新显示一条其它消息
				if (tipText.update(1, 100)) {
					tipText.setText(tips[DataUtils
							.randomInt(0, tips.length)]);
				}
			}

		}
	}

	/**
	 * Draws the background of the user interface.
	 * 
	 * @param g
	 *            Graphics instance.
	 */
	public final void paintBackdrop(Graphics g) {
		if (bgImage != null) {
			g.drawImage(bgImage, engine.screenWidth, engine.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	public final void paintMarker(Graphics g, int x, int y, int type) {

		// type selects the frame in the 4x1 mission icon sheet.
		missionIcons.setFrame(type);
		missionIcons.drawCurrent(g, x, y);

	}

	public final void showRandomTip() {
		if (tipText != null && tips != null)
			tipText.setText(tips[DataUtils.randomInt(0, tips.length)]);
	}

	public final void setPanelState(int panelState) {
		this.panelState = panelState;
	}
	 	
	
	public final void drawSoundScreen(Graphics g) {

		g.drawImage(loadBackground, 0, 0, 0);
		
		// Frame 0 means music is on and frame 1 means off; the icon is centred on the load
		// background.
		mediaIcons.setFrame(engine.musicOn ? 0 : 1);
		mediaIcons.drawCurrent(
				g,
				(loadBackground.getWidth() - mediaIcons.getFrameWidth()) / 2,
				(loadBackground.getHeight() - mediaIcons.getFrameHeight()) / 2);

		this.paintSoftKeys(g, 5, 4);
	}

	public final void paintLoadPanel(Graphics g) {
		g.drawImage(loadBackground, 0, 0, 0);
		
		// -1 hides the left soft key.
		this.paintSoftKeys(g, -1, 4);
	}

	/**
	 * 存档栏：保存时确认覆盖，读档时选择存档
	 * 
	 * @param g
	 */
	public final void drawRecordScreen(Graphics g) {
		g.fillRect(0, 0, engine.screenWidth, engine.screenHeight);
		g.drawImage(loadBackground, 0, 0, 0);

		// 存档框
		g.drawImage(
				loadItemImage,
				(engine.screenWidth - loadItemImage.getWidth()) / 2,
				(engine.screenHeight - (loadItemImage.getHeight() << 1) - 10) / 2,
				0);
		g.drawImage(loadItemImage, //
				(engine.screenWidth - loadItemImage.getWidth()) / 2,
				(engine.screenHeight >> 1) + 5, 0);

		if (engine != null && engine.saveData != null) {
			g.setColor(0xff8c00);

			final int rPosX = (engine.screenWidth - loadItemImage.getWidth()) / 2 + 62;

			g.drawString(engine.saveData.getSlotText(0), //
					rPosX,
					(engine.screenHeight - (loadItemImage.getHeight() << 1) - 10) / 2 + 10, //
					0);
			g.drawString(engine.saveData.getSlotText(1), //
					rPosX, (engine.screenHeight >> 1) + 15, //
					0);
		}

		// The highlight moves by box height + 10 per slot, so slot 1 lands at 115 + 50 = 165, the
		// second box.
		SpriteSheet.drawRandomRect(
				g,
				(engine.screenWidth - loadItemImage.getWidth()) / 2,
				(engine.screenHeight - (loadItemImage.getHeight() << 1) - 10)
						/ 2 + saveSlotSelector.getCurrent()
						* (10 + loadItemImage.getHeight()), loadItemImage
						.getWidth(), loadItemImage.getHeight()); // 底色

		// The overwrite warning shows only in save mode when the selected slot already holds data.
		if (!engine.saveData.isSlotEmpty(saveSlotSelector.getCurrent())
				&& panelState == 0) {
			g.setFont(UiFonts.font);

			g.drawString("将要覆盖原有资源!", 80, 180, 0);
		}

		switch (panelState) {

		case 0:
			this.paintSoftKeys(g, 3, 4);

			// 描绘已保存的文字
			if (saveTimer.isRunning()) {
				final String saved = "已保存";
				final int centreWidth = TextPanel.textWidth(saved, UiFonts.font);
				final int centreHeight = TextPanel.charWidth(UiFonts.font);
				TextPanel.drawBoxedLabel(g, saved, (engine.screenWidth - centreWidth) / 2,
						(engine.screenHeight - centreHeight) / 2, UiFonts.font, 0,
						0x87cefa);
				saveTimer.checkExpired();
			}

			break;
		case 1:
			break;

		default:
			break;
		}
	}

	/**
	 * @param g
	 * @param leftLabel
	 *            左软键的文字
	 * @param rightLabel
	 *            右软键的文字
	 */
	public final void paintSoftKeys(Graphics g, int leftLabel,
			int rightLabel) {
		
		if (buttonImage == null || buttonStringImage == null)
			return;
		
		if (leftLabel != -1) {
			g.drawImage(buttonImage, 0, engine.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
			final int btnHeight = buttonStringImage.getHeight();
			// Labels are 13 pixel rows in buttonStringImage. The row is label * 13 modulo the
			// strip height, so label 3 reads from y 39.
			final int labelY = leftLabel * 13 % btnHeight;
			g.drawRegion(buttonStringImage, 0, labelY, 25, 13, 0, 4,
					engine.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
		}

		if (rightLabel != -1) {
			g.drawImage(buttonImage, engine.screenWidth, engine.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
			final int btnHeight = buttonStringImage.getHeight();
			final int labelY = (rightLabel * 13) % btnHeight;
			g.drawRegion(buttonStringImage, 0, labelY, 25, 13, 0, engine.screenWidth - 4,
					engine.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	// 加载软键按钮图
	private void loadSoftKeyImages() {
		// Both images share one try block, so if button.png fails, buttonStringImage is never
		// loaded and paintSoftKeys draws nothing.
		try {
			buttonImage = SpriteSheet.mirrorAndReplaceColor(Image.createImage("/ResUI/button.png"), -1);
			buttonStringImage = Image.createImage("/ResUI/buttonString.png");
		} catch (IOException e) {
			System.out.println("软键按钮资源图加载失败" + e);
		}
	}

	// 初始化UI图来读取文件,包括背景和状态条等
	private void loadHudImages() {
		// One try block covers all images. The first image that fails to load leaves it and every
		// later image null.
		try {
			// 加载状态图
			missionIcons = new SpriteSheet(
					Image.createImage("/ResUI/misionIcon.png"), 4, 1, 0);
			itemImage = SpriteSheet.mirrorAndReplaceColor(Image.createImage("/ResUI/item.png"), -1);
			hpImage = Image.createImage("/ResUI/hp.png");
			mpImage = Image.createImage("/ResUI/mp.png");

			expImage = Image.createImage("/ResUI/exp.png");
			panelImage = Image.createImage("/ResUI/plpanle.png");
			smallMap = Image.createImage("/ResUI/smallmap.png");

			// load指示图。
			loadBackground = SpriteSheet.mirrorImage(Image.createImage("/ResUI/load.png"));

			loadItemImage = Image.createImage("/ResUI/loaditem.png");
			
			mediaIcons = new SpriteSheet(
					Image.createImage("/ResUI/media.png"), 2, 1, 0);
			
			bgImage = Image.createImage("/ResUI/mg1.png");
		} catch (IOException e) {
			System.out.println("Frame加载失败" + e);
		}
	}

	/**
	 * 选择下一个可用Slot
	 */
	public final void selectNextSlot() {
		// Skips null or invisible actors, so the selection only ever lands on a shown actor.
		do {
			selector.increment();
		} while (engine.actors[selector
				.getCurrent()] == null || !engine.actors[selector
				.getCurrent()].isVisible());

		// 更新主角状态图
		refresh();

		// 同步（所有）
		engine.battleScreen.activeIndex = (byte) selector.getCurrent();
		
		((SkillPanel) engine.panels[4]).resetPage();
		((SkillPanel) engine.panels[4]).resetPosition();
		((SkillPanel) engine.panels[4]).cursor = 0;
		
	}

	public final void selectSlot(int slot) {
		// A null slot leaves the selection unchanged, and the status image is not rebuilt here.
		if (engine.actors[slot] != null) {
			selector.setCurrent(slot);
		}
	}

	public final boolean isNpcMenuVisible() {
		return npcMenu.isActive();
	}

	public final void setNpcMenuVisible(boolean visible) {
		this.npcMenu.setActive(visible);
	}

	public final boolean remove(int slot) {
		return false;
	}

	public final boolean accept(Object source) {
		return false;

	}

	/**
	 * Returns the number of the currently selected slot.
	 * 
	 * @return Integer number of the involved slot.
	 */
	public final int getSelectedSlot() {
		// Falls back to slot 0 when the selector is not yet created.
		if (selector != null)
			return selector.getCurrent();
		else
			return 0;
	}

	/**
	 * Returns the currently selected role.
	 * 
	 * @return Actor instance currently selected by the user to display its
	 *         information.
	 */
	public final Actor getSelectedActor() {

		if (engine != null && engine.actors != null) {
			return engine.actors[getSelectedSlot()];
		}
		return null;
	}

	public final boolean accept(Object source, int action) {
		return false;
	}

	/**
	 * Moves the NPC menu and, on the save screens, the slot cursor back.
	 * 
	 * @return Always true.
	 */
	public final boolean onDown() {
		if (npcMenu.isActive())
			npcMenu.onDown();
		switch (engine.getState()) {
		// In states 10 and 125, Down moves the save cursor back and onUp moves it forward.
		case 125:
		case 10:
			saveSlotSelector.decrement();
			break;
		}
		return true;
	}

	/**
	 * Moves the slot cursor back.
	 */
	public final void previousSaveSlot() {
		if(saveSlotSelector!=null)
		this.saveSlotSelector.decrement();
	}

	/**
	 * Confirms the NPC menu and saves the game on the save screens.
	 * 
	 * @return Always true.
	 */
	public final boolean update() {
		if (npcMenu.isActive())
			npcMenu.update();
		// The NPC menu is confirmed first, then confirmSave runs; it writes only in save states.
		confirmSave();

		return true;
	}

	/**
	 * Saves the game on the save screens.
	 * 
	 * @return Always true.
	 */
	public final boolean onLeft() {
		confirmSave();
		return true;
	}

	/**
	 * Toggles the music on the settings screen.
	 */
	public final void onLeftSoft() {
		switch (engine.getState()) {

		case 70:
			// Only state 70, the sound screen, toggles music, and the new flag is pushed straight
			// to the player.
			engine.musicOn = !engine.musicOn;
			applySound();
			break;
		}
	}

	public final void applySound() {

		engine.musicPlayer.setEnabled(engine.musicOn);
	}

	public final int getSlotIndex() {
		return saveSlotSelector.getCurrent();
	}

	/**
	 * 把当前游戏进度保存到选中的存档
	 */
	private void confirmSave() {

		switch (engine.getState()) {
		case 10:
		case 125:
			switch (panelState) {
			case 0:
				engine.saveData.isSlotEmpty(saveSlotSelector.getCurrent());
				// Captures actors, world, backpack (panels[0]), missions (panels[3]) and the plane
				// map, writes them to the selected slot, reloads the save data, and then starts
				// the "已保存" banner timer.
				engine.saveData.captureState(
						engine.actors, engine.world,
						(BackpackPanel) engine.panels[0],
						(MissionPanel) engine.panels[3],
						engine.planeMap);
				engine.saveData.save(saveSlotSelector.getCurrent());
				engine.saveData.load();
				saveTimer.setRunning(true);
				break;
			case 1:
				break;
			}
			break;
		}
	}

	/**
	 * Leaves the save and settings screens.
	 * 
	 * @return Always true.
	 */
	public final boolean onRight() {
		switch (engine.getState()) {
		case 70:
		case 125:
			// Both the sound screen and the save screen return to state 30.
			engine.setState(30);
			break;
		}
		return true;
	}

	/**
	 * Advances the active/selected menu item to next one (if there is any, or
	 * wraps).
	 * 
	 * @return Always true.
	 */
	public final boolean onUp() {
		if (npcMenu.isActive()) {
			npcMenu.onUp();
		}
		switch (engine.getState()) {
		case 10:
		case 125:
			saveSlotSelector.increment();
			break;
		}
		return true;
	}

	
	public final void showMessage(String text, int time) {
		floatingEffect.reset(0);
		floatingTimer.start(time);
		floatingText = text;
		floatingVisible = true;
		
		// Width is estimated as length * (charWidth + 2). For example, 6 chars at width 12 give
		// 84, so on a 240 screen x = (240-84)/2 + 5 = 83, and y is 132 - 5 = 127.
		int textWidth = text.length() * (TextPanel.charWidth(UiFonts.font) + 2);
		
		floatingPos[0] = (engine.screenWidth - textWidth) / 2 + 5;
		floatingPos[1] = floatingDefaultPos[1] - 5;

	}
	
	public final void paintFloatingText(Graphics g) {
		// While the timer runs, the effect plays forward and holds its last frame; once it has
		// ended, the text is drawn in blue.
		if (floatingTimer != null && !floatingTimer.checkExpired() && floatingTimer.isRunning() && floatingVisible) {
			floatingEffect.draw(g, floatingDefaultPos[0], floatingDefaultPos[1]);
			if (floatingEffect.nextFrame())
				floatingEffect.frame = floatingEffect.sequences[floatingEffect.action].length - 1;
			if (floatingEffect.ended) {
				g.setColor(0, 0, 255);
				g.drawString(floatingText, floatingPos[0], floatingPos[1], 0);
				return;
			}
		} else if (floatingTimer != null && !floatingTimer.isRunning() && floatingVisible) {
			floatingEffect.ended = false;
			if (floatingEffect.prevFrame()) {
				floatingVisible = false;
				floatingEffect.ended = true;
				return;
			}
			floatingEffect.draw(g, floatingDefaultPos[0], floatingDefaultPos[1]);	
		}	
	}
	
	public static void clearFloatingText() {
		// Needs a constructed instance first, since the constructor creates floatingEffect and
		// floatingTimer.
		floatingEffect.reset(0);
		floatingTimer.setRunning(false);
		floatingVisible = false;
	}

}
