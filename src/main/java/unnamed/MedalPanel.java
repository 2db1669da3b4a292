/*
 * A shop screen paid for from a medal balance. The constructor centres the panel on the engine's
 * screen and tries to load a medal icon. The down key moves the cursor through the item grid in
 * state 0, toggles the first-entry choice in state 1, and returns from state 2 to state 0. update
 * charges price times quantity for the selected item, when the panel is active and focused and the
 * balance covers it. paint draws the balance and icon over the base shop.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MedalPanel extends ShopScreen {
	protected int medals = 0;
	protected Image medalImage = null;

	protected boolean addItemWithMessage(Object item) {
		return this.items.append(item);
	}

	/**
	 * Runs only the parent update, skipping this class's purchase logic, and returns true.
	 */
	public final boolean updateShop() {
		super.update();
		return true;
	}

	public MedalPanel(GameEngine engine) {
		super(engine);
		// Integer centring: a screen 240 wide with a panel 200 wide gives originX 20.
		this.originX = (engine.screenWidth - this.panelWidth) / 2;
		this.originY = (engine.screenHeight - this.panelHeight) / 2;
		this.layoutPanels(this.originX, this.originY);

		try {
			this.medalImage = Image.createImage("/ResShopManage/zhenyi.png");
		} catch (IOException e) {
			// the medal icon is optional
		}

	}

	/**
	 * Returns true whether or not the panel is active.
	 */
	public final boolean onDown() {
		if (this.active) {
			this.handleDown();
		}

		return true;
	}

	protected final void handleDown() {
		if (this.focused) {
			switch(this.state) {
			case 0:
				if (this.focused) {
					// move the cursor down, scrolling the page or wrapping back to the top
					this.rowIndex.incrementIfBelowMax();
					if (this.rowIndex.isBeyondMax()) {
						// rowIndex plus scrollIndex is compared with rows. Below it, the row is
						// pinned to the last visible row and the page scrolls by one. Equal to it,
						// row, column and scroll return to their minimums. Above it, nothing
						// changes here.
						if (this.rowIndex.getCurrent() + this.scrollIndex.getCurrent() < this.rows) {
							this.rowIndex.setCurrent(this.visibleRows - 1);
							this.scrollIndex.increment();
						} else if (this.rowIndex.getCurrent() + this.scrollIndex.getCurrent() == this.rows) {
							this.rowIndex.setCurrent(this.rowIndex.getMin());
							this.colIndex.reset();
							this.scrollIndex.setCurrent(this.scrollIndex.getMin());
						}
					}

					// Selecting a position at or past slotIndex's maximum (the capacity) wraps the row,
					// column and scroll back to their minimums.
					if (this.computeIndex() >= this.slotIndex.getMax()) {
						this.rowIndex.setCurrent(this.rowIndex.getMin());
						this.colIndex.reset();
						this.scrollIndex.setCurrent(this.scrollIndex.getMin());
					}
				}

				this.applyScroll();
				break;
			case 1:
				// Flips the first-entry choice on each press.
				if (this.firstEntrySelected) {
					this.setFirstEntrySelected(false);
				} else {
					this.setFirstEntrySelected(true);
				}
				break;
			case 2:
				// Case 2 is last, so no break is needed. refreshSelection also runs again below.
				this.setState(0);
				this.refreshSelection();
			}

			// Runs after the handling for every state, including states with no case.
			this.refreshSelection();
		}
	}

	public void paint(Graphics graphics) {
		super.paint(graphics);
		if (this.active) {
			// The label is drawn in gold (0xFFD700) and right-anchored at originX + 158. The count
			// is drawn in green and starts at originX + 162, which leaves a 4-pixel gap. In MIDP,
			// anchor 0 means top-left.
			graphics.setColor(16766720);
			graphics.drawString("正义徽章:", this.originX + 158, this.originY + 163, Graphics.TOP | Graphics.RIGHT);
			graphics.setColor(65280);
			graphics.drawString((new StringBuffer()).append(this.medals).toString(), this.originX + 162, this.originY + 163, 0);
			if (this.medalImage != null) {
				graphics.drawImage(this.medalImage, this.originX + 225, this.originY + 146, 0);
			}
		}

	}

	/**
	 * Draws only the parent shop, without the medal label, count or icon.
	 */
	public final void paintBase(Graphics graphics) {
		super.paint(graphics);
	}

	/**
	 * Shows the price of the item at the cursor slot, or 0 when that slot is empty.
	 */
	protected void drawAmount(Graphics graphics, int x, int y, Font font) {
		int price = 0;
		if (this.items.findByKey(this.slotIndex.getCurrent()) != null) {
			price = ((Item)this.items.findByKey(this.slotIndex.getCurrent()).value).getPrice();
		}

		graphics.setColor(255, 255, 255);
		// The price is right-anchored at originX + 163; only y is taken from the parameters.
		TextPanel.drawText(graphics, (new StringBuffer()).append(price).toString(), this.originX + 163, this.originY + y, font, Graphics.TOP | Graphics.RIGHT);
	}

	/**
	 * Activating resets focus, the item menu and the selection, and sets action kind 10, the menu
	 * that state 1 handles.
	 */
	public void setActive(boolean active) {
		this.active = active;
		if (active) {
			this.setFocus(true);
			this.setMenuOpen(false);
			this.refreshSelection();
			this.setMode(10);
		}

	}

	/**
	 * Subtracts without checking the balance, so callers must compare with getMoney first or
	 * medals can go negative.
	 */
	public final void spendMoney(int amount) {
		this.medals -= amount;
	}

	public final int getMoney() {
		return this.medals;
	}

	/**
	 * Credits the price once, whatever the quantity; nothing happens when no item is selected.
	 */
	public final void addSalePrice() {
		Item item = this.getSelectedItem();
		if (item != null) {
			this.medals += item.getPrice();
		}

	}

	public final void addMoney(int amount) {
		this.medals += amount;
	}

	/**
	 * Returns true whenever an item is selected and the panel is active and focused, even if the
	 * purchase is refused. For example, price 5 with quantity 3 needs 15 medals, and a balance of
	 * 14 leaves everything unchanged.
	 */
	public boolean update() {
		super.update();
		Item item = this.getSelectedItem();
		if (item != null && this.active && this.focused) {
			switch(item.getItemId()) {
			// Item 319 costs and does nothing here.
			case 319:
				break;
			case 320:
				if (this.medals >= item.getPrice() * this.getQuantity()) {
					this.medals -= item.getPrice() * this.getQuantity();
					// Item 320 doubles the experience of the HUD-selected member instead of adding an
					// item.
					this.host.actors[this.host.hud.getSelectedSlot()].enableDoubleExp(2);
				}
				break;
			default:
				// The balance is checked first, so addItems on the backpack panel runs only when
				// the purchase is affordable. Medals are taken only if the backpack accepts the
				// items.
				if (this.medals >= item.getPrice() * this.getQuantity() && ((BackpackPanel)this.host.panels[0]).addItems(item.getItemId(), this.getQuantity())) {
					this.medals -= item.getPrice() * this.getQuantity();
				}
				break;
			}

			return true;
		}
		return false;
	}
}
