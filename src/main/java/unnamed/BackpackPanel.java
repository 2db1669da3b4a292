/*
 * Shows a scrollable grid of inventory items with a cursor, a name and description panel, a
 * two-entry action menu and a numeric quantity prompt, and keeps a money amount plus a few
 * equipped pickups whose weights set the grid's capacity. The key handlers move the cursor and
 * step through state: 0 browses the grid, 1 shows the menu over the selected cell, and 2 takes a
 * quantity through the digit entry inherited from NumericScreen. Choosing a menu entry either
 * removes the chosen quantity at once or flags the item for getSelectedItem, which callers poll.
 * Capacity changes go through applyPickup and removePickup, which rebuild the cursor counters
 * through updateLayout, so the cursor goes back to slot 0 after each change. paint draws every
 * part in a fixed order and clips the grid to clipRect.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BackpackPanel extends NumericScreen {

    /**
     * Holds the items keyed by slot index and also the money amount; its capacity is kept equal to
     * weight's maximum.
     */
    protected ChainList items = null;
    /**
     * Its size sets panelWidth and panelHeight, and through them where the panel is placed on
     * screen.
     */
    protected Image background = null;
    private Image gridImage = null;
    /**
     * Cursor row within the visible rows, from 0 up to visibleRows; the absolute row is rowIndex
     * plus scrollIndex.
     */
    protected BoundedCounter rowIndex = null;
    protected BoundedCounter colIndex = null;
    /**
     * Number of rows scrolled off the top; its maximum is rows - visibleRows + 1, so 3 rows with 4
     * visible give a range of 0 to 0.
     */
    protected BoundedCounter scrollIndex = null;
    /**
     * Absolute slot under the cursor, set by applyScroll from computeIndex; its maximum equals the
     * capacity, and the movement code wraps the cursor once computeIndex reaches it.
     */
    protected BoundedCounter slotIndex = null;
    /**
     * Columns actually in use: the capacity itself when it fits in one row, otherwise columnCount.
     */
    protected int columns = 0;
    /**
     * Total rows needed for the capacity, rounded up.
     */
    protected int rows = 0;
    protected int columnCount = 0;
    protected int visibleRows = 0;
    /**
     * Its maximum is the grid capacity; its current value serves drawCells as a running count of
     * cells drawn.
     */
    protected BoundedCounter weight = null;
    /**
     * Number of pickup slots; at 0 the slots array is never created.
     */
    protected int slotCount = 0;
    private BackpackItem[] slots = null;
    private SpriteSheet menuWidget = null;
    private SpriteSheet smallMenuWidget = null;
    /**
     * Which of the two menu entries is highlighted: true is the default entry, which hands the
     * item out, and false removes the chosen quantity.
     */
    protected boolean firstEntrySelected = true;
    /**
     * Set by advanceState when an item is handed out and cleared by the first getSelectedItem
     * call; both changes take effect only while firstEntrySelected is true.
     */
    private boolean itemChosen = false;
    /**
     * 0 browses the grid, 1 shows the action menu and 2 shows the quantity prompt; the key
     * handlers, enterDigit and drawNumber all switch on it.
     */
    protected int state = 0;
    /**
     * At 10 the panel uses the large menu sheet and asks for a quantity only on the second entry;
     * at 20 it uses the small sheet and asks on either entry.
     */
    protected int actionKind = 10;
    protected boolean menuOpen = false;
    protected boolean focused = false;
    /**
     * While true, onUp from the top row drops focus and advanceState does not open host panel 2;
     * setActive(false) sets it back to true.
     */
    private boolean ready = true;
    /**
     * Screen area the grid is clipped to, also used to centre the quantity prompt.
     */
    protected Rect clipRect = null;
    protected Image numberImage = null;
    /**
     * Quantity entry runs from 1 to 21. resetQuantity resets it to 1 after each use.
     */
    protected BoundedCounter quantityCursor = new BoundedCounter(1, 21, 1);
    /**
     * Quantity taken by getQuantity and used once as the multiplier in addGold.
     */
    private int pendingCount = 1;
    private CountdownTimer fullTimer = null;
    /**
     * Set whenever an add finds the inventory full; paint shows a notice while it is set.
     */
    private boolean fullNotice = false;
    protected ScrollText namePanel = null;
    protected ScrollText infoPanel = null;
    protected GameEngine host = null;
    /**
     * Holds the Graphics clip while paint narrows it to clipRect, so the clip can be put back.
     */
    private Rect savedClip = null;

    /**
     * Loads only the grid image; items, the counters, host and the other images stay null, so the
     * inventory and drawing methods need the other constructor.
     */
    public BackpackPanel() {
        this.loadGridImage("/ResPackManage/grid.png");
    }

    /**
     * Order matters here. slots[0] must be fetched and initWeight called before loadInventory,
     * because loadInventory is passed weight.getMax(). loadBackground must run before layoutPanels,
     * which uses originX, computed from the background size.
     */
    public BackpackPanel(GameEngine host) {
        this.host = host;
        // Five columns, four visible rows and four pickup slots are fixed here.
        this.columnCount = 5;
        this.visibleRows = 4;
        this.slotCount = 4;
        if (this.slotCount != 0) {
            this.slots = new BackpackItem[this.slotCount];
            if (this.slots != null && this.slots.length > 0) {
                // Slot 0 starts with the pickup that getItem returns for id 166, and its weight
                // becomes the starting capacity. If that lookup returns null, weight is never
                // created and the next line throws.
                this.slots[0] = (BackpackItem) this.getItem(166);
                if (this.slots[0] != null) {
                    this.initWeight(this.slots[0].getWeight());
                }
            }
        }
        this.loadInventory(this.weight.getMax());
        System.gc();
        this.fullTimer = new CountdownTimer();
        this.namePanel = ScrollText.create();
        this.infoPanel = ScrollText.create();

        try {
            this.loadBackground("/ResPackManage/backpack.png");
            this.loadGridImage("/ResPackManage/grid.png");
            this.loadMenu("/ResPackManage/packbutton.png");
            this.loadSmallMenu("/ResPackManage/packbuttonShop.png");
        } catch (Exception e) {
            System.out.println("\u52a0\u8f7d\u80cc\u5305\u8d44\u6e90\u56fe\u51fa\u9519" + e);
            e.printStackTrace();
        }

        this.loadNumberImage();
        this.updateLayout(this.weight.getMax());
        this.panelWidth = this.background.getWidth();
        this.panelHeight = this.background.getHeight();
        // Centres the panel horizontally and sets it flush with the bottom of the host's screen;
        // for example, a 240-pixel screen and a 180-pixel panel give originX 30.
        this.originX = (host.screenWidth - this.panelWidth) / 2;
        this.originY = host.screenHeight - this.background.getHeight();
        this.layoutPanels(this.originX, this.originY);
    }

    protected void layoutPanels(int x, int y) {
        // The grid's visible area starts 20 pixels below the panel top and is 111 by 88 pixels;
        // paint clips the cells, items and cursor to it.
        this.clipRect = new Rect(x, y + 20, 111, 88);
        this.savedClip = new Rect();
        // The name and description panels are stacked to the right of the grid, 113 pixels in from
        // the panel edge.
        this.namePanel.configureLayout(x + 113, y + 19, 63, 14, 3, 0, 16711680, 0, UiFonts.font, true, true);
        this.infoPanel.configureLayout(x + 113, y + 34, 63, 47, 1, 0, 16711680, 0, UiFonts.font, true, true);
    }

    protected final void loadInventory(int capacity) {
        // The capacity passed in is the number of slots the list can hold.
        this.items = new ChainList(capacity);
        // The money amount starts at 15.
        this.items.setAmount(15);
    }

    /**
     * Adding a pickup raises capacity by its weight and rebuilds the grid layout. The inventory's
     * capacity is kept equal to weight's maximum.
     */
    private void applyPickup(BackpackItem pickup) {
        if (pickup != null) {
            this.weight.setMax(this.weight.getMax() + pickup.getWeight());
            // updateLayout replaces the cursor counters, so the cursor goes back to slot 0.
            this.updateLayout(this.weight.getMax());
            this.items.setCapacity(this.weight.getMax());
        }
    }

    protected final void initWeight(int capacity) {
        // The count starts at 0, with the given capacity as its maximum.
        this.weight = new BoundedCounter(0, capacity, 0);
        this.updateLayout(capacity);
    }

    private void updateLayout(int capacity) {
        int rowCount = 0;
        int columnsUsed = 0;
        if (capacity > 0 && this.columnCount > 0) {
            // Example: capacity 3 gives one row of 3 columns; capacity 12 with 5 columns gives 12
            // / 5 = 2 plus 1 for the remainder, so 3 rows of 5.
            if (capacity <= this.columnCount) {
                rowCount = 1;
                columnsUsed = capacity;
            } else {
                rowCount = capacity % this.columnCount != 0 ? capacity / this.columnCount + 1 : capacity / this.columnCount;
                columnsUsed = this.columnCount;
            }
        }

        this.columns = columnsUsed;
        this.rows = rowCount;
        // All four counters are recreated with current 0, which moves the cursor back to the first
        // slot; with 3 rows the scroll range is 0 to 3 - 4 + 1 = 0.
        this.scrollIndex = new BoundedCounter(0, rowCount - this.visibleRows + 1, 0);
        this.rowIndex = new BoundedCounter(0, this.visibleRows, 0);
        // colIndex runs up to columnCount even when fewer columns are in use.
        this.colIndex = new BoundedCounter(0, this.columnCount, 0);
        this.slotIndex = new BoundedCounter(0, capacity, 0);
    }

    protected final void loadNumberImage() {
        try {
            this.numberImage = Image.createImage("/ResPackManage/resnum.png");
        } catch (IOException e) {
            System.out.println("\u63a5\u53d7\u8f93\u5165\u9762\u677f\u52a0\u8f7d\u51fa\u9519");
            e.printStackTrace();
        }

    }

    private void loadSmallMenu(String path) {
        try {
            this.smallMenuWidget = new SpriteSheet(Image.createImage(path), 2, 2, 1);
        } catch (IOException e) {
            System.out.println("\u5c0f\u83dc\u5355\u52a0\u8f7d\u5931\u8d25" + e);
        }

        this.smallMenuWidget.setGrid(1);
    }

    private void loadGridImage(String path) {
        try {
            this.gridImage = Image.createImage(path);
        } catch (IOException e) {
            System.out.println("\u80cc\u5305\u683c\u5b50\u56fe\u52a0\u8f7d\u5931\u8d25" + e);
        }

    }

    protected final void loadMenu(String path) {
        try {
            this.menuWidget = new SpriteSheet(Image.createImage(path), 2, 2, 1);
        } catch (IOException e) {
            System.out.println("\u521d\u59cb\u5316\u5c0f\u83dc\u5355" + e);
        }

        this.menuWidget.setGrid(1);
    }

    protected final void loadBackground(String path) {
        try {
            this.background = Image.createImage(path);
        } catch (IOException e) {
            System.out.println("\u521d\u59cb\u5316\u80cc\u5305\u80cc\u666f\u8d44\u6e90\u56fe" + e);
        }

        // panelWidth and panelHeight come from the loaded image; the constructor reads them again
        // after all loads.
        this.panelWidth = this.background.getWidth();
        this.panelHeight = this.background.getHeight();
    }

    /**
     * Picks the menu style and the quantity-prompt rule described at actionKind; setActive(false)
     * restores 10.
     */
    public final void setMode(int actionKind) {
        this.actionKind = actionKind;
    }

    public final void setReady(boolean ready) {
        this.ready = ready;
    }

    protected final boolean isSelectedStackable() {
        // Reads the item in the cursor slot; update reaches this in state 1, which toggleState
        // enters only when that slot is occupied.
        return ((Item) this.items.findByKey(this.slotIndex.getCurrent()).value).isStackable();
    }

    private boolean hasMultipleCount() {
        // update uses this to decide whether the quantity prompt is shown: only for a stack
        // holding more than one.
        if (((Item) this.items.findByKey(this.slotIndex.getCurrent()).value).getCount() > 1) {
            return true;
        }
        return false;
    }

    public final boolean isFull() {
        return this.items.isFull();
    }

    /**
     * While active, shows the cursor slot's item in the two text panels or clears them for an
     * empty slot; it returns true only when an item was shown and does nothing while inactive.
     */
    protected final boolean refreshSelection() {
        if (this.active) {
            if (this.slotIndex != null && this.items.isOccupied(this.slotIndex.getCurrent())) {
                return this.showItemInfo((Item) this.items.findByKey(this.slotIndex.getCurrent()).value);
            }

            if (this.namePanel != null) {
                this.namePanel.setText(null);
            }

            if (this.infoPanel != null) {
                this.infoPanel.setText(null);
            }
        }

        return false;
    }

    private boolean showItemInfo(Item item) {
        if (item != null) {
            int level = item.getLevel();
            String label = item.getLabel();
            if (label != null && this.namePanel != null) {
                this.namePanel.setTextColor(label, level);
            }

            String description = item.getDescription();
            if (description != null && this.infoPanel != null) {
                this.infoPanel.setTextColor(description, level);
            }

            // Each new selection puts the quantity back to 1 and clears any typed digits.
            this.resetQuantity();
            System.gc();
            return true;
        } else {
            if (this.namePanel != null) {
                this.namePanel.setText(null);
            }

            if (this.infoPanel != null) {
                this.infoPanel.setText(null);
            }

            return false;
        }
    }

    /**
     * This closes the item menu and carries out the action. With firstEntrySelected false, the
     * selected quantity is removed at once. Otherwise itemChosen is set so getSelectedItem hands the
     * item out.
     */
    private void advanceState() {
        if (this.menuOpen) {
            // An item whose type is 0, under the default entry, opens host panel 2 once and then
            // sets ready so it does not reopen.
            if (this.firstEntrySelected && ((Item) this.items.findByKey(this.slotIndex.getCurrent()).value).getType() == 0 && !this.host.panels[2].isActive() && !this.ready) {
                this.host.panels[2].setActive(true);
                this.ready = true;
            }

            // The second entry removes quantityCursor's amount from the cursor slot straight away.
            if (!this.firstEntrySelected) {
                this.remove(this.slotIndex.getCurrent());
                this.refreshSelection();
            }

            this.state = 0;
            // setItemChosen runs before resetFlags because it records the choice only while
            // firstEntrySelected is still true, so after a removal itemChosen stays unchanged;
            // resetFlags then restores the default entry.
            this.setItemChosen(true);
            this.resetFlags();
        } else if (this.items.isOccupied(this.slotIndex.getCurrent())) {
            this.state = 1;
            this.menuOpen = true;
        }

    }

    protected final void resetFlags() {
        this.menuOpen = false;
        this.firstEntrySelected = true;
    }

    /**
     * Opens the menu on an occupied slot or closes it without acting; update calls it from state
     * 0.
     */
    protected final void toggleState() {
        if (this.menuOpen) {
            this.state = 0;
            this.menuOpen = false;
        } else if (this.items.isOccupied(this.slotIndex.getCurrent())) {
            this.state = 1;
            this.menuOpen = true;
        }

    }

    /**
     * Ignored while the second menu entry is highlighted.
     */
    protected final void setItemChosen(boolean itemChosen) {
        if (this.firstEntrySelected) {
            this.itemChosen = itemChosen;
        }

    }

    public final int getCurrentKey() {
        return this.slotIndex.getCurrent();
    }

    /**
     * One-shot: itemChosen is cleared before returning. Type-3 items are taken out and
     * installed as pickups instead of being returned, so the caller gets null for them.
     */
    public final Item getSelectedItem() {
        if (this.itemChosen) {
            this.setItemChosen(false);
            if (!((Item) this.items.findByKey(this.slotIndex.getCurrent()).value).isType(3)) {
                return (Item) this.items.findByKey(this.slotIndex.getCurrent()).value;
            } else {
                // The pickup leaves the grid for the pickup slots, which raises capacity by its
                // weight and resets the cursor.
                BackpackItem pickup = (BackpackItem) this.items.findByKey(this.slotIndex.getCurrent()).value;
                this.remove(this.slotIndex.getCurrent());
                this.addPickup(pickup);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Example: with the quantity at 4, this returns 4, stores 4 in pendingCount for the next
     * addGold and puts the quantity back to 1.
     */
    public final int getQuantity() {
        this.pendingCount = this.quantityCursor.getCurrent();
        this.resetQuantity();
        return this.pendingCount;
    }

    public final BackpackItem[] getSlots() {
        return this.slots;
    }

    /**
     * Fills the first empty slot if there is one; otherwise it replaces the first slot, in
     * largest-first order, that weighs less than the new pickup. If every slot weighs as much or
     * more, nothing changes.
     */
    public final void addPickup(BackpackItem pickup) {
        int index;
        for (index = 0; index < this.slots.length; ++index) {
            if (this.slots[index] == null) {
                this.slots[index] = pickup;
                this.applyPickup(this.slots[index]);
                this.sortSlots();
                return;
            }
        }

        // Example: with slots weighing 10, 8, 5 and 3, a new pickup of 6 replaces the 5: capacity
        // drops by 5, rises by 6, and the slots are sorted again.
        for (index = 0; index < this.slots.length; ++index) {
            if (pickup.getWeight() > this.slots[index].getWeight()) {
                // The old pickup's weight comes off the capacity before the new one's is added.
                this.removePickup(this.slots[index]);
                this.slots[index] = pickup;
                this.applyPickup(this.slots[index]);
                this.sortSlots();
                return;
            }
        }

    }

    private void sortSlots() {
        int pass;
        int index;
        // move empty slots to the end
        for (pass = 0; pass < this.slots.length; ++pass) {
            // Each comparison carries a null one place to the right, so after slots.length passes
            // every null sits at the end.
            for (index = 0; index < this.slots.length - pass - 1; ++index) {
                if (this.slots[index] == null) {
                    BackpackItem swap = this.slots[index];
                    this.slots[index] = this.slots[index + 1];
                    this.slots[index + 1] = swap;
                }
            }
        }

        // then order the filled slots by weight, largest first
        for (pass = 0; pass < this.slots.length; ++pass) {
            // The loop condition stops at the first empty slot, so only the leading run of filled
            // slots is compared.
            for (index = 0; index < this.slots.length - pass - 1 && this.slots[index] != null && this.slots[index + 1] != null; ++index) {
                if (this.slots[index].getWeight() < this.slots[index + 1].getWeight()) {
                    BackpackItem swap = this.slots[index];
                    this.slots[index] = this.slots[index + 1];
                    this.slots[index + 1] = swap;
                }
            }
        }

    }

    /**
     * Mirrors applyPickup: capacity drops by the pickup's weight, the layout is rebuilt and the
     * list capacity follows.
     */
    private void removePickup(BackpackItem pickup) {
        if (pickup != null) {
            this.weight.setMax(this.weight.getMax() - pickup.getWeight());
            this.updateLayout(this.weight.getMax());
            this.items.setCapacity(this.weight.getMax());
        }

    }

    protected final void setMenuOpen(boolean menuOpen) {
        this.menuOpen = menuOpen;
    }

    protected final void setFirstEntrySelected(boolean firstEntrySelected) {
        this.firstEntrySelected = firstEntrySelected;
    }

    protected final void setState(int state) {
        this.state = state;
    }

    /**
     * Money is stored as the inventory list's amount.
     */
    public final void setMoney(int quantity) {
        this.items.setAmount(quantity);
    }

    public int getMoney() {
        return this.items.getAmount();
    }

    public void addSalePrice() {
        // Example: price 12, chosen quantity 3 and count 2 cap the quantity at 2, adding 24.
        int count = ((Item) this.items.findByKey(this.slotIndex.getCurrent()).value).getCount();
        // The amount is the item's sell price times the chosen quantity, capped at the item's
        // count.
        this.addMoney(((Item) this.items.findByKey(this.slotIndex.getCurrent()).value).getSellPrice() * (this.quantityCursor.getCurrent() >= count ? count : this.quantityCursor.getCurrent()));
    }

    public void addMoney(int amount) {
        this.items.addAmount(amount);
    }

    public void spendMoney(int amount) {
        this.items.subtractAmount(amount);
    }

    protected final void applyScroll() {
        this.slotIndex.setCurrent(this.computeIndex());
    }

    /**
     * Example: 5 columns, rowIndex 2, scrollIndex 1 and colIndex 3 give (2 + 1) * 5 + 3 = 18.
     */
    protected final int computeIndex() {
        return (this.rowIndex.getCurrent() + this.scrollIndex.getCurrent()) * this.columns + this.colIndex.getCurrent();
    }

    /**
     * Gaining focus refreshes the name and description for the cursor slot.
     */
    public final void setFocus(boolean focused) {
        this.focused = focused;
        if (this.focused) {
            this.refreshSelection();
        }

    }

    public final boolean hasFocus() {
        return this.focused;
    }

    /**
     * Splits a slot index into row and column without changing scrollIndex, so the index is taken
     * relative to the current scroll; with 5 columns, 7 gives row 1, column 2.
     */
    public final void setCursor(int index) {
        this.rowIndex.setCurrent(index / this.columns);
        this.colIndex.setCurrent(index % this.columns);
        this.applyScroll();
        if (this.focused) {
            this.refreshSelection();
        }

    }

    /**
     * Moves one cell right, wrapping to the next row and scrolling when the cursor is on the
     * bottom visible row.
     */
    private void scrollForward() {
        if (this.focused) {
            this.colIndex.incrementIfBelowMax();
            if (this.colIndex.isBeyondMax()) {
                // On the bottom visible row the grid scrolls by one if more rows lie below; on the
                // last row the cursor wraps to slot 0 once the index has run past capacity.
                if (this.rowIndex.getCurrent() == this.visibleRows - 1) {
                    if (this.rowIndex.getCurrent() + this.scrollIndex.getCurrent() < this.rows - 1) {
                        this.colIndex.setCurrent(this.colIndex.getMin());
                        this.rowIndex.setCurrent(this.visibleRows - 1);
                        this.scrollIndex.incrementToMax();
                    } else if (this.rowIndex.getCurrent() + this.scrollIndex.getCurrent() == this.rows - 1 && this.computeIndex() >= this.slotIndex.getMax()) {
                        this.rowIndex.setCurrent(this.rowIndex.getMin());
                        this.colIndex.setCurrent(this.colIndex.getMin());
                        this.scrollIndex.setCurrent(this.scrollIndex.getMin());
                    }
                } else {
                    this.colIndex.setCurrent(this.colIndex.getMin());
                    this.rowIndex.increment();
                }
            }

            // Any index at or past capacity sends the cursor back to slot 0; with capacity 12 and
            // 5 columns, moving right from slot 11 gives index 12 and wraps.
            if (this.computeIndex() >= this.slotIndex.getMax()) {
                this.rowIndex.setCurrent(this.rowIndex.getMin());
                this.colIndex.setCurrent(this.colIndex.getMin());
                this.scrollIndex.setCurrent(this.scrollIndex.getMin());
            }
        }

        // applyScroll runs even without focus, copying the computed index into slotIndex.
        this.applyScroll();
    }

    /**
     * Moves one cell left, wrapping to the previous row's last column and scrolling up at the top
     * visible row.
     */
    private void scrollBack() {
        if (this.focused) {
            this.colIndex.decrementIfAboveMin();
            if (this.colIndex.isBeforeMin()) {
                if (this.rowIndex.getCurrent() == 0) {
                    if (this.rowIndex.getCurrent() + this.scrollIndex.getCurrent() > 0) {
                        this.colIndex.setCurrent(this.colIndex.getMax());
                        this.rowIndex.setCurrent(this.rowIndex.getMin());
                        this.scrollIndex.decrementToMin();
                    } else if (this.rowIndex.getCurrent() + this.scrollIndex.getCurrent() == 0) {
                        // From the first slot the cursor wraps to the last one: with capacity 12
                        // and 5 columns, row = 11 / 5 = 2 and column = 11 % 5 = 1, with the scroll
                        // at its maximum of 0, giving slot 11.
                        this.rowIndex.setCurrent((this.slotIndex.getMax() - 1) / this.columns);
                        this.colIndex.setCurrent((this.slotIndex.getMax() - 1) % this.columns);
                        this.scrollIndex.setCurrent(this.scrollIndex.getMax());
                    }
                } else {
                    this.colIndex.setCurrent(this.colIndex.getMax());
                    this.rowIndex.decrement();
                }
            }
        }

        this.applyScroll();
    }

    protected final void drawNamePanel(Graphics graphics) {
        if (this.namePanel != null) {
            this.namePanel.paint(graphics, false);
            // The text advances one step every third frame of the host's frame counter.
            if (this.host.frameCounter % 3 == 0) {
                this.namePanel.update(1, 0L);
            }
        }

    }

    public final void drawInfoPanel(Graphics graphics) {
        if (this.infoPanel != null) {
            this.infoPanel.paint(graphics, false);
            if (this.host.frameCounter % 3 == 0) {
                this.infoPanel.update(1, 0L);
            }
        }

    }

    protected void drawAmount(Graphics graphics, int offsetX, int offsetY, Font font) {
        // Draws the money amount right-aligned 163 pixels from the panel's left edge and offsetY
        // pixels down.
        TextPanel.drawNumber(graphics, this.originX + 163, this.originY + offsetY, Graphics.TOP | Graphics.RIGHT, this.items.getAmount());
    }

    protected final void drawCursor(Graphics graphics, int offsetX, int offsetY) {
        if (this.focused) {
            // The outline is one pixel smaller than a grid cell and placed by visible row, so it
            // stays on screen while the grid scrolls.
            int cellWidth = this.gridImage.getWidth() - 1;
            int cellHeight = this.gridImage.getHeight() - 1;
            SpriteSheet.drawRandomRect(graphics, this.colIndex.getCurrent() * (cellWidth + 1) + this.originX + 1, this.rowIndex.getCurrent() * (cellHeight + 1) + this.originY + offsetY, cellWidth, cellHeight);
        }

    }

    protected final void drawActionOverlay(Graphics graphics, int offsetX, int offsetY) {
        if (this.menuOpen) {
            int cellWidth = this.gridImage.getWidth();
            int x = this.colIndex.getCurrent() * cellWidth + this.originX + 1;
            int y = this.rowIndex.getCurrent() * this.gridImage.getHeight() + this.originY + offsetY;
            int frameHeight = 0;
            // The menu is drawn just right of the selected cell; actionKind 10 uses the large
            // sheet, 20 the small one, and any other value draws nothing.
            switch (this.actionKind) {
                case 10:
                    frameHeight = this.drawMenuWidget(graphics, cellWidth, x, y, this.menuWidget);
                    // The second entry goes one frame height below the first, using the grid and
                    // frame that drawMenuWidget left set.
                    this.menuWidget.drawGrid(graphics, x + cellWidth, y + frameHeight);
                    break;
                case 20:
                    frameHeight = this.drawMenuWidget(graphics, cellWidth, x, y, this.smallMenuWidget);
                    this.smallMenuWidget.drawGrid(graphics, x + cellWidth, y + frameHeight);
            }
        }

    }

    /**
     * The entry drawn first depends on firstEntrySelected, which swaps which of the two entries is
     * highlighted. The second entry's grid is left set for the caller's drawGrid.
     */
    private int drawMenuWidget(Graphics graphics, int cellWidth, int x, int y, SpriteSheet sheet) {
        int frameHeight = sheet.getFrameHeight();
        if (this.firstEntrySelected) {
            sheet.setGrid(1);
        } else {
            sheet.setGrid(0);
        }

        sheet.setFrame(0);
        sheet.drawGrid(graphics, x + cellWidth, y);
        if (this.firstEntrySelected) {
            sheet.setGrid(0);
        } else {
            sheet.setGrid(1);
        }

        sheet.setFrame(1);
        return frameHeight;
    }

    protected final void drawBackground(Graphics graphics) {
        graphics.drawImage(this.background, this.originX, this.originY, 0);
    }

    /**
     * Returns the count of the first occupied slot with this id, so an item split over several
     * stacks reports only its first stack; it returns 0 when none matches.
     */
    public final int getCountById(int id) {
        for (int slot = 0; slot < this.items.getCount(); ++slot) {
            if (this.items.isOccupied(slot)) {
                Item item = (Item) this.items.findByKey(slot).value;
                if (item.getItemId() == id) {
                    return item.getCount();
                }
            }
        }

        return 0;
    }

    public final int getCountAt(int slot) {
        // Gives 0 for an empty slot instead of reading it.
        return this.items.isOccupied(slot) ? ((Item) this.items.findByKey(slot).value).getCount() : 0;
    }

    public final int getItemCount() {
        return this.items.getCount();
    }

    public final int getIdAt(int slot) {
        // Unlike getCountAt, these two read the slot without checking that it is occupied.
        return ((Item) this.items.findByKey(slot).value).getItemId();
    }

    public final Item getItemAt(int slot) {
        return (Item) this.items.findByKey(slot).value;
    }

    protected final void drawGrid(Graphics graphics, int offsetX, int offsetY, int cellWidth, int cellHeight) {
        // Each occupied cell is drawn shifted up by scrollIndex rows; rows outside clipRect are
        // cut off by the clip that paint sets.
        if (!this.items.isEmpty()) {
            for (int row = 0; row < this.rows; ++row) {
                for (int col = 0; col < this.columns; ++col) {
                    if (this.items.isOccupied(row * this.columns + col)) {
                        ((Renderable) this.items.findByKey(row * this.columns + col).value).drawAt(graphics, this.originX + col * cellWidth + 3, this.originY + row * cellHeight + offsetY - this.scrollIndex.getCurrent() * cellHeight);
                        // Counts sit at the cell's bottom-right corner, 3 pixels in, and only
                        // stackable items show one.
                        int countX = this.originX + col * cellWidth + 3 + cellWidth - 3;
                        int countY = this.originY + row * cellHeight + offsetY + cellHeight - 3 - this.scrollIndex.getCurrent() * cellHeight;
                        if (((Item) this.items.findByKey(row * this.columns + col).value).isStackable()) {
                            TextPanel.drawNumber(graphics, countX, countY, Graphics.BOTTOM | Graphics.RIGHT, ((Item) this.items.findByKey(row * this.columns + col).value).getCount());
                        }
                    }
                }
            }

        }
    }

    public final boolean accept(Object object) {
        // The full check also records fullNotice, so paint shows the notice when this fails on a
        // full inventory. Otherwise the object first tries to add one to an existing stack of its
        // id and, failing that, is appended as a new entry.
        if (object != null && !(this.fullNotice = this.items.isFull())) {
            return this.addToStacks(((Item) object).getItemId(), 1) ? true : this.addItemWithMessage(object);
        } else {
            return false;
        }
    }

    /**
     * When the inventory is full, this activates the panel so the notice is shown, and adds
     * nothing.
     */
    public final boolean giveItem(int id) {
        if (this.items != null) {
            this.fullNotice = this.items.isFull();
        }

        if (this.fullNotice) {
            this.setActive(true);
            return false;
        } else {
            return this.addItems(id, 1);
        }
    }

    public final boolean addItems(int id, int amount) {
        // Example: adding 3 of a stackable id with no stack yet, addToStacks finds none and
        // returns false, one new item is appended, then addToStacks(id, 2) tops it up by two. A
        // non-stackable id is appended once by addToStacks, whatever the amount, when that append
        // succeeds.
        if (id >= 1 && this.getItem(id) != null && !(this.fullNotice = this.items.isFull())) {
            if (this.addToStacks(id, amount)) {
                return true;
            } else {
                this.addItemWithMessage(this.getItem(id));
                return this.addToStacks(id, amount - 1);
            }
        } else {
            return false;
        }
    }

    public final void clearInventory() {
        this.items.clear();
    }

    /**
     * A slot matches only a stackable item of the same id, so non-stackable items never merge
     * here.
     */
    private boolean matchesAt(int slot, int id) {
        return ((Item) this.items.findByKey(slot).value).getItemId() == id && ((Item) this.items.findByKey(slot).value).isStackable();
    }

    /**
     * Tops up the first matching stack one unit at a time, at most 20 per stack, moving on to
     * later slots and appending new items as stacks fill; it returns false when a stackable id has
     * no stack or an append fails.
     */
    private boolean addToStacks(int id, int amount) {
        for (int slot = 0; slot < this.items.getCount(); ++slot) {
            if (this.items.isOccupied(slot) && this.matchesAt(slot, id)) {
                for (int step = 0; step < amount; ++step) {
                    // Units go in one at a time so that each stack stops at 20.
                    if (this.items.isOccupied(slot) && this.matchesAt(slot, id) && ((Item) this.items.findByKey(slot).value).getCount() < 20) {
                        ((Item) this.items.findByKey(slot).value).incrementCount(1);
                    } else {
                        // A full or non-matching slot passes to the next index, and --step retries
                        // the same unit there.
                        ++slot;
                        if (slot >= this.items.getCount()) {
                            // Past the last slot the unit goes into a newly appended item, and
                            // slot moves to the last index so later units top that item up.
                            // Example: one stack at 19 and amount 3 fills it to 20, appends a new
                            // item for the second unit and increments that item for the third.
                            if (!this.addItemWithMessage(this.getItem(id))) {
                                return false;
                            }

                            slot = this.items.getCount() - 1;
                        } else {
                            --step;
                        }
                    }
                }

                return true;
            }
        }

        // With no existing stack, a non-stackable id is appended as one new item; a stackable one
        // returns false so addItems can append it.
        return !this.getItem(id).isStackable() ? this.addItemWithMessage(this.getItem(id)) : false;
    }

    protected boolean addItemWithMessage(Object object) {
        if (this.host != null && this.host.hud != null && object != null) {
            // The HUD message is shown before the append, whether or not the append succeeds.
            this.host.hud.showMessage("\u83b7\u5f97\u7269\u54c1:" + ((Item) object).getLabel());
        }

        return this.items.append(object);
    }

    /**
     * Stackable items lose min(amount, count) and are removed at 0, so count 5 and amount 7 takes
     * 5 and empties the slot. Non-stackable items are removed whole, whatever the amount.
     */
    private boolean reduceItem(int slot, int amount) {
        if (((Item) this.items.findByKey(slot).value).isStackable()) {
            int count = ((Item) this.items.findByKey(slot).value).getCount();
            ((Item) this.items.findByKey(slot).value).decreaseCount(amount >= count ? count : amount);
            count = ((Item) this.items.findByKey(slot).value).getCount();
            if (count <= 0) {
                this.items.remove(slot);
            }

            this.refreshSelection();
            // After a reduction the quantity goes back to 1.
            this.resetQuantity();
            return true;
        } else if (this.items.remove(slot)) {
            this.refreshSelection();
            return true;
        } else {
            return false;
        }
    }

    public final boolean remove(int slot) {
        // Removes quantityCursor's current amount from the slot.
        return this.reduceItem(slot, this.quantityCursor.getCurrent());
    }

    private void resetQuantity() {
        if (this.quantityCursor != null) {
            this.quantityCursor.setCurrent(this.quantityCursor.getMin());
            this.clearNumber();
        }

    }

    public final boolean removeSelected() {
        // Uses the cursor slot and the current quantity; it returns false for an empty slot or a
        // missing slotIndex.
        return this.slotIndex != null && this.items.isOccupied(this.slotIndex.getCurrent()) ? this.reduceItem(this.slotIndex.getCurrent(), this.quantityCursor.getCurrent()) : false;
    }

    /**
     * Reduces only the first slot with this id, so an amount larger than that stack does not carry
     * on to later stacks.
     */
    public final boolean removeItems(int id, int amount) {
        for (int slot = 0; slot < this.items.getCount(); ++slot) {
            if (this.items.isOccupied(slot) && ((Item) this.items.findByKey(slot).value).getItemId() == id) {
                return this.reduceItem(slot, amount);
            }
        }

        return false;
    }

    public final boolean accept(Object object, int slot) {
        // Places the object at the given slot and returns refreshSelection's result, so it is true
        // only when the put worked, the panel is active and the cursor slot holds an item.
        return object != null ? (this.items.putAt(slot, object) ? this.refreshSelection() : false) : false;
    }

    public void paint(Graphics graphics) {
        // Draws nothing while inactive.
        if (this.active) {
            this.drawBackground(graphics);
            // The current clip is saved so the grid, items and cursor can be clipped to clipRect
            // and the clip then restored for the rest.
            this.savedClip.posX = graphics.getClipX();
            this.savedClip.posY = graphics.getClipY();
            this.savedClip.width = graphics.getClipWidth();
            this.savedClip.height = graphics.getClipHeight();
            graphics.setClip(this.clipRect.posX, this.clipRect.posY, this.clipRect.width, this.clipRect.height);
            this.drawCells(graphics, 20, 1);
            this.drawGrid(graphics, 3, 22, this.gridImage.getWidth(), this.gridImage.getHeight());
            this.drawCursor(graphics, 1, 20);
            graphics.setClip(this.savedClip.posX, this.savedClip.posY, this.savedClip.width, this.savedClip.height);
            // The rest is drawn unclipped, and in this order, so the menu overlay and the quantity
            // prompt land on top of the grid and the text panels.
            this.drawAmount(graphics, 163, 85, UiFonts.font);
            this.drawPickups(graphics, 94, 160);
            this.drawNamePanel(graphics);
            this.drawInfoPanel(graphics);
            this.drawActionOverlay(graphics, 1, 20);
            this.drawNumber(graphics, this.clipRect.centerX(this.numberImage.getWidth()), this.clipRect.centerY(this.numberImage.getHeight()));
            // The first frame of a notice only starts a 3000 ms timer; later frames draw the label
            // while it runs, and fullNotice is cleared once it has expired.
            if (this.fullNotice) {
                if (this.fullTimer.isRunning()) {
                    TextPanel.drawBoxedLabel(graphics, "\u80cc\u5305\u5df2\u6ee1", this.originX + this.panelWidth / 2, this.originY + this.panelHeight / 2, UiFonts.font, 16747520, 0);
                } else {
                    this.fullTimer.start(3000L);
                }

                if (this.fullTimer.checkExpired()) {
                    this.fullNotice = false;
                }
            }

        }
    }

    // draws one empty cell per unit of capacity, using the weight counter to count them
    private void drawCells(Graphics graphics, int offsetY, int offsetX) {
        int cellWidth = this.gridImage.getWidth();
        int cellHeight = this.gridImage.getHeight();
        for (int row = 0; row < this.rows; ++row) {
            for (int col = 0; col < this.columns; ++col) {
                graphics.drawImage(this.gridImage, this.originX + col * cellWidth + offsetX, this.originY + row * cellHeight + offsetY - this.scrollIndex.getCurrent() * cellHeight, 0);
                // Drawing stops when the counter reaches capacity, and the counter is set back to
                // 0 for the next frame.
                if (this.weight.isAtMax()) {
                    this.weight.setCurrent(0);
                    return;
                }

                this.weight.incrementToMax();
            }
        }
    }

    // draws the equipped pickups from right to left
    private void drawPickups(Graphics graphics, int offsetY, int offsetX) {
        if (this.slotCount != 0) {
            // Every icon is spaced by the width of slots[0]'s icon plus 3 pixels; empty slots take
            // no space.
            int iconWidth = this.slots[0].getIconWidth();
            for (int index = 0; index < this.slots.length; ++index) {
                if (this.slots[index] != null) {
                    this.slots[index].drawIcon(graphics, this.originX + offsetX, this.originY + offsetY);
                    offsetX -= iconWidth + 3;
                }
            }
        }
    }

    public final void enterDigit(int digit) {
        // Digits count only in state 2, where the typed number becomes the quantity; appendDigit
        // and getNumber come from NumericScreen and hold the digits.
        switch (this.state) {
            case 0:
                return;
            case 1:
                return;
            case 2:
                this.appendDigit(digit);
                this.quantityCursor.setCurrent(this.getNumber());
            default:
        }
    }

    protected final void drawNumber(Graphics graphics, int x, int y) {
        // Only state 2 draws the prompt: the image, the quantity right-aligned 31 pixels in and 19
        // pixels down, and an outline one pixel larger.
        switch (this.state) {
            case 0:
                return;
            case 1:
                return;
            case 2:
                if (this.numberImage != null) {
                    graphics.drawImage(this.numberImage, x, y, 0);
                    TextPanel.drawNumber(graphics, x + 31, y + 19, Graphics.BOTTOM | Graphics.RIGHT, this.quantityCursor.getCurrent());
                    SpriteSheet.drawRandomRect(graphics, x - 1, y - 1, this.numberImage.getWidth() + 1, this.numberImage.getHeight() + 1);
                }
            default:
        }
    }

    /**
     * The meaning depends on state. State 0 moves down a row, and past the last row it moves on to
     * the next column. State 1 flips firstEntrySelected, which selects the highlighted menu entry. State 2
     * raises the quantity up to its maximum of 21.
     */
    public boolean onDown() {
        if (this.active && this.focused) {
            switch (this.state) {
                case 0:
                    // With capacity 12, 5 columns and 3 rows, moving down from row 2, column 0
                    // goes to row 3, index 15, which is past capacity, so the cursor goes to row 0
                    // of the next column.
                    this.rowIndex.incrementIfBelowMax();
                    if (this.rowIndex.isBeyondMax()) {
                        if (this.rowIndex.getCurrent() + this.scrollIndex.getCurrent() < this.rows) {
                            this.rowIndex.setCurrent(this.visibleRows - 1);
                            this.scrollIndex.incrementIfBelowMax();
                        } else if (this.rowIndex.getCurrent() + this.scrollIndex.getCurrent() == this.rows) {
                            this.rowIndex.setCurrent(this.rowIndex.getMin());
                            this.colIndex.increment();
                            this.scrollIndex.setCurrent(this.scrollIndex.getMin());
                        }
                    }

                    if (this.computeIndex() >= this.slotIndex.getMax()) {
                        this.rowIndex.setCurrent(this.rowIndex.getMin());
                        this.colIndex.increment();
                        this.scrollIndex.setCurrent(this.scrollIndex.getMin());
                    }

                    this.applyScroll();
                    this.refreshSelection();
                    break;
                case 1:
                    if (this.firstEntrySelected) {
                        this.firstEntrySelected = false;
                    } else {
                        this.firstEntrySelected = true;
                    }
                    break;
                case 2:
                    if (this.quantityCursor != null) {
                        this.quantityCursor.incrementToMax();
                    }
            }
        }

        return true;
    }

    /**
     * This is the counterpart of onDown: it moves up, or lowers the quantity in state 2. On the
     * very first row with ready set, focus is dropped, giving control back to the surrounding
     * screen.
     */
    public boolean onUp() {
        if (this.active && this.focused) {
            switch (this.state) {
                case 0:
                    // Focus is dropped before the move, but the rest of the case still runs and
                    // refreshes the panels.
                    if (this.ready && this.rowIndex.getCurrent() + this.scrollIndex.getCurrent() == 0 && this.rowIndex.getCurrent() == 0) {
                        this.setFocus(false);
                    }

                    this.rowIndex.decrementIfAboveMin();
                    if (this.rowIndex.isBeforeMin()) {
                        // Above the top visible row the cursor stays on row 0 and the grid scrolls
                        // up one row where it can.
                        if (this.rowIndex.getCurrent() + this.scrollIndex.getCurrent() >= 0) {
                            this.rowIndex.setCurrent(0);
                            this.scrollIndex.decrementToMin();
                        } else if (this.rowIndex.getCurrent() + this.scrollIndex.getCurrent() == -1) {
                            this.rowIndex.setCurrent(this.rowIndex.getMax());
                            this.colIndex.decrement();
                            this.scrollIndex.setCurrent(this.scrollIndex.getMax());
                            if (this.computeIndex() >= this.slotIndex.getMax()) {
                                this.rowIndex.decrementIfAboveMin();
                            }
                        }
                    }

                    this.applyScroll();
                    this.refreshSelection();
                    break;
                case 1:
                    if (this.firstEntrySelected) {
                        this.firstEntrySelected = false;
                    } else {
                        this.firstEntrySelected = true;
                    }
                    break;
                case 2:
                    if (this.quantityCursor != null) {
                        this.quantityCursor.decrementToMin();
                    }
            }
        }

        return true;
    }

    /**
     * The select key: in state 0 it opens or closes the menu, in state 1 it either asks for a
     * quantity or acts at once, and in state 2 it acts with the typed quantity.
     */
    public boolean update() {
        if (this.active && this.focused) {
            switch (this.state) {
                case 0:
                    this.toggleState();
                    break;
                case 1:
                    switch (this.actionKind) {
                        case 10:
                            // With actionKind 10, only the second entry, which removes items, asks
                            // for a quantity, and only for a stack of more than one.
                            if (!this.firstEntrySelected && this.isSelectedStackable() && this.hasMultipleCount()) {
                                this.state = 2;
                            } else {
                                this.advanceState();
                            }
                            break;
                        case 20:
                            if (this.isSelectedStackable() && this.hasMultipleCount()) {
                                this.state = 2;
                            } else {
                                this.advanceState();
                            }
                    }
                    break;
                case 2:
                    this.advanceState();
            }
        }

        return true;
    }

    public final boolean onLeft() {
        if (this.active && this.focused) {
            switch (this.state) {
                case 0:
                    this.scrollBack();
                    this.refreshSelection();
                    break;
                // Moving sideways out of the menu moves the cursor and closes the menu without
                // acting.
                case 1:
                    this.scrollBack();
                    this.state = 0;
                    this.resetFlags();
                    this.refreshSelection();
                    break;
                // Moving sideways in the quantity prompt cancels it and leaves the cursor where it
                // was.
                case 2:
                    this.state = 0;
                    this.resetFlags();
            }
        }

        return true;
    }

    public final boolean onRight() {
        if (this.active && this.focused) {
            switch (this.state) {
                case 0:
                    this.scrollForward();
                    this.refreshSelection();
                    break;
                case 1:
                    this.scrollForward();
                    this.state = 0;
                    this.resetFlags();
                    this.refreshSelection();
                    break;
                case 2:
                    this.state = 0;
                    this.resetFlags();
            }
        }

        return true;
    }

    public final void tick(long time) {
    }

    public void setActive(boolean active) {
        this.active = active;
        // Activating refreshes the text panels; deactivating drops focus and restores the default
        // menu entry, state 0, actionKind 10 and ready, so the next opening starts in browse mode.
        if (this.active) {
            this.refreshSelection();
        } else {
            this.menuOpen = false;
            this.setFocus(false);
            this.ready = true;
            this.resetFlags();
            this.actionKind = 10;
            this.state = 0;
        }

    }

    public final boolean toggleActive() {
        this.setActive(!this.active);
        return this.active;
    }

    public void addGold(int amount) {
        // Adds amount times the quantity last taken by getQuantity, so quantity 4 and amount 10
        // add 40; pendingCount then returns to 1, so a later call without getQuantity adds the
        // amount once.
        this.items.addAmount(amount * this.pendingCount);
        this.pendingCount = 1;
    }

    public final boolean hasMoney() {
        return this.items.getAmount() > 0;
    }

    public final boolean isIdle() {
        return this.state == 0;
    }

    public final void selectItem(Item item) {
        // Shows an item's text without moving the cursor, and resets the quantity as any selection
        // does.
        this.showItemInfo(item);
    }
}
