package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 奖励面板
 */
public final class RewardPanel extends MedalPanel {

	/**
	 * @param host
	 *            游戏引擎
	 */
	public RewardPanel(GameEngine host) {
		super(host);
		// Centers the panel on the host screen, e.g. host width 240 and panel width 200 give
		// originX 20.
		originX = (host.screenWidth - panelWidth) / 2;
		originY = (host.screenHeight - panelHeight) / 2;
		layoutPanels(originX, originY);
		// A missing medal image is ignored; paint checks medalImage for null before drawing.
		try {
			medalImage = Image.createImage("/ResShopManage/zhenyi.png");
		} catch (IOException e) {
		}
	}

	/**
	 * 添加物品
	 * 
	 * @param item
	 *            物品对象
	 * @return 添加是否成功
	 */
	protected final boolean addItemWithMessage(Object item) {
		return items.append(item);
	}

	/**
	 * 设置是否处于激活状态
	 * 
	 * @param active
	 *            是否激活
	 */
	public final void setActive(boolean active) {

		if (active) {
			// 初始化时获得焦点
			setFocus(true);
			setReady(false);
			resetFlags();
			// Focus, ready flag and selection are reset in this order each time the panel opens,
			// before it is marked active and the selection refreshed.
			setCursor(0);
			this.active = true;
			refreshSelection();
		} else {
			this.active = false;
		}
	}

	/** 奖励文字 */
	private String rewardText = null;
	/** 奖励id */
	private int rewardId = 0;

	/**
	 * 设置奖励
	 * 
	 * @param npc
	 *            吸取积分的NPC对象
	 */
	public final void setNpc(Npc npc) {
		if (npc != null) {
			// 设置奖励，根据吸取积分npc对象来判断
			if (npc.getKind() == 2) {
				// Only NPC kinds 2 and 39 set a reward; other kinds keep the previous rewardId,
				// text and medal count.
				rewardId = 170;
				rewardText = "勇气徽记：";
				medals = ((BackpackPanel) host.panels[0]).getCountById(170);
			} else if (npc.getKind() == 39) {
				rewardId = 171;
				rewardText = "勇者徽记：";
				medals = ((BackpackPanel) host.panels[0]).getCountById(171);
			}
			// The NPC's shopItemIds fill the item list regardless of kind.
			setItemIds(npc.shopItemIds);
		}
	}

	/**
	 * 更新面板
	 * 
	 * @return 更新是否成功
	 */
	public final boolean update() {
		// 执行商店的按键处理
		updateShop();
		Item item = getSelectedItem();
		if (item != null && active && focused) {
			int quantity = getQuantity();
			// The cost is the item's medal price times the quantity, e.g. price 3 at quantity 5 needs 15
			// medals.
			if (medals >= item.getMedalPrice() * quantity) {
				if (!((BackpackPanel) host.panels[0]).isFull()) {
					// Medals are deducted from the backpack and the local count only when
					// addItems succeeds.
					if (((BackpackPanel) host.panels[0]).addItems(item.getItemId(), quantity)) {
						((BackpackPanel) host.panels[0]).removeItems(rewardId, item.getMedalPrice() * quantity);
						this.medals -= item.getMedalPrice() * quantity;
					}
				} else {
					// A full backpack closes the panel and hands control back to the host.
					setActive(false);
					host.updateGame();
				}
			}
			return true;// 选项存在且面板可操作时返回true
		}
		return false;
	}

	/**
	 * 绘制所选物品的徽章价格
	 * 
	 * @param g
	 *            图形上下文
	 * @param x
	 *            未使用
	 * @param y
	 *            纵向偏移
	 * @param f
	 *            字体
	 */
	protected final void drawAmount(Graphics g, int x, int y, Font f) {
		int number = 0;
		if (items.findByKey(this.slotIndex.getCurrent()) != null) {
			// The entry at the cursor slot is looked up; an empty slot draws 0.
			number = ((Item) items.findByKey(this.slotIndex.getCurrent()).value).getMedalPrice();
		}
		TextPanel.drawNumber(g, originX + 163, originY + y, Graphics.TOP | Graphics.RIGHT, number);
	}

	/**
	 * 绘制面板
	 * 
	 * @param g
	 *            图形上下文
	 */
	public final void paint(Graphics g) {
		if (active) {
			paintBase(g);
			g.setColor(0xffd700);
			g.drawString(rewardText, originX + 83, originY + 113, Graphics.TOP | Graphics.RIGHT);
			TextPanel.drawNumberRight(g, originX + 85, originY + 117, 0, medals);
			if (this.medalImage != null) {
				g.drawImage(this.medalImage, originX + 164, originY + 96, 0);
			}
		}
	}
}
