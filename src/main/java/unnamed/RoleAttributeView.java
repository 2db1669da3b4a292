/*
 * Shows and edits the equipment of one party member at a time, the actor picked by the HUD's
 * selected slot. While active, its six equipped items live in slots: loadSlots builds them from
 * the actor's item ids and syncSlots writes them back, so each actor switch writes back before
 * loading and deactivation writes back too. A cursor over two columns of three slots opens a
 * two-entry popup (state 1) through update, and a chosen slot is later taken out by popUnequipped.
 * equip and popUnequipped keep the actor's stats in step, and refreshView mirrors the item under
 * the cursor to the backpack panel.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RoleAttributeView extends NumericScreen {
    /**
     * 0 while browsing slots, 1 while the popup menu is open; paint and the up and down handlers
     * branch on it.
     */
    private int state = 0;
    /**
     * Slot chosen through the popup's second entry, or -1 when none is pending.
     */
    private int selectedIndex = -1;
    private SpriteSheet menu = null;
    /**
     * Index into slots, 0 to 5; index / 3 is the column and index % 3 the row.
     */
    private BoundedCounter cursor = null;
    private Image backImage = null;
    private Image buttonImage = null;
    private Item[] slots = null;
    /**
     * Which popup entry is highlighted: true for the top one, false for the bottom one.
     */
    private boolean firstEntrySelected = true;
    private boolean pendingReset = false;
    /**
     * While false the key and page handlers do nothing and no cursor box is painted.
     */
    private boolean focused = true;
    /**
     * Source of the actor list, the HUD whose selected slot picks the shown actor, and the panels
     * array.
     */
    private GameEngine owner = null;
    /**
     * Cleared by onLeft and onRight and set again by the page handlers; only decides whether each
     * arrow button is drawn.
     */
    private boolean leftButtonShown = true;
    private boolean rightButtonShown = true;

    public RoleAttributeView(GameEngine owner) {
        this.owner = owner;
        // Six slots indexed col * 3 + row, the same indices the cursor walks.
        this.slots = new Item[6];
        this.cursor = new BoundedCounter(0, 6, 0);

        try {
            this.backImage = Image.createImage("/ResRoleManage/roleback.png");
            this.buttonImage = Image.createImage("/ResRoleManage/button.png");
            this.menu = new SpriteSheet(Image.createImage("/ResRoleManage/roleSmallmenu.png"), 2, 2, 1);
        } catch (IOException e) {
            System.out.println("角色属性查看器资源加载失败" + e);
        }

        // The panel takes the background image's size and is centred horizontally at the top, e.g.
        // screen width 240 and image width 176 give originX 32; this needs the images to have
        // loaded.
        this.panelWidth = this.backImage.getWidth();
        this.panelHeight = this.backImage.getHeight();
        this.originX = (this.owner.screenWidth - this.panelWidth) / 2;
        this.originY = 0;
        System.gc();
    }

    public final boolean hasItem(int slot) {
        // slots is null after deactivation, so this is false then; slot must be 0 to 5.
        if (this.slots != null && this.slots[slot] != null) {
            return true;
        }
        return false;
    }

    public final boolean accept(Object obj) {
        return false;
    }

    /**
     * Returns the item it displaced, or null; item.getSlot() must be a valid index 0 to 5.
     */
    public final Item equip(Item item) {
        Item replaced = null;
        if (item != null) {
            if (this.slots[item.getSlot()] == null) {
                this.slots[item.getSlot()] = item;
            } else {
                // The displaced item's stats come off the actor before the new item's are added,
                // so both bonuses are not counted at once.
                replaced = this.slots[item.getSlot()];
                this.removeSlotStats(replaced.getSlot());
                this.slots[item.getSlot()] = item;
            }

            int slotIndex = item.getSlot();
            if (this.slots[slotIndex] != null) {
                // Stats of the newly placed item are added to the actor picked by the HUD's selected
                // slot.
                this.owner.actors[this.owner.hud.getSelectedSlot()].addStats(this.slots[slotIndex]);
            }

            // The actor also records the item id per slot, the same form syncSlots writes back
            // later.
            this.owner.actors[this.owner.hud.getSelectedSlot()].setSlot(item.getSlot(), item.getItemId());
            if (this.owner != null && this.owner.hud != null) {
                this.owner.hud.refresh();
            }
        }

        return replaced;
    }

    /**
     * Writes the slot contents back to the actor as item ids, -1 for an empty slot, so the
     * actor's copy matches this view.
     */
    private void syncSlots() {
        if (this.slots != null) {
            int[] indices = new int[this.slots.length];

            for (int i = 0; i < this.slots.length; ++i) {
                if (this.slots[i] != null) {
                    indices[i] = this.slots[i].getItemId();
                } else {
                    indices[i] = -1;
                }
            }

            this.owner.actors[this.owner.hud.getSelectedSlot()].setSlots(indices);
        }
    }

    public final void setFocus(boolean enabled) {
        // Regaining focus pushes the item under the cursor to the backpack panel again.
        this.focused = enabled;
        if (this.focused) {
            this.refreshView();
        }

    }

    public final boolean hasFocus() {
        return this.focused;
    }

    public final void setCursor(int index) {
        this.cursor.setCurrent(5);
        if (this.focused) {
            this.refreshView();
        }

    }

    private void loadSlots() {
        int[] indices = this.owner.actors[this.owner.hud.getSelectedSlot()].getSlots();
        // tick and paint animate the shown actor, whose animation no battle may have loaded yet
        this.owner.actors[this.owner.hud.getSelectedSlot()].loadActionResource(ActionResource.pdExt);

        // Items are rebuilt from the actor's ids through getItem; an id array longer than six
        // would overflow slots.
        for (int i = 0; i < indices.length; ++i) {
            this.slots[i] = getItem(indices[i]);
        }

    }

    /**
     * State 0 with a filled slot opens the menu (state 1); a second call in state 1 closes it and,
     * if the second entry (firstEntrySelected false) was chosen, records the cursor slot for popUnequipped.
     * pendingReset alternates so open and close happen on separate calls.
     */
    public final boolean update() {
        if (this.active && this.focused) {
            switch (this.state) {
                case 0:
                    if (this.pendingReset) {
                        this.state = 0;
                        this.pendingReset = false;
                    } else if (!this.isSlotEmpty()) {
                        this.state = 1;
                        this.pendingReset = true;
                    }
                    break;
                case 1:
                    if (this.pendingReset) {
                        if (!this.firstEntrySelected) {
                            this.selectedIndex = this.cursor.getCurrent();
                        }

                        this.state = 0;
                        this.pendingReset = false;
                        this.firstEntrySelected = true;
                    } else if (!this.isSlotEmpty()) {
                        this.state = 1;
                        this.pendingReset = true;
                    }
            }
        }

        return true;
    }

    /**
     * Left and right only hide their arrow button; actor changes go through prevPage and nextPage.
     */
    public final boolean onLeft() {
        if (this.active && this.focused) {
            this.leftButtonShown = false;
        }

        return true;
    }

    public final boolean onRight() {
        if (this.active && this.focused) {
            this.rightButtonShown = false;
        }

        return true;
    }

    public final boolean onUp() {
        if (this.active && this.focused) {
            // In state 0 the cursor steps back one index; in state 1 up and down both just toggle
            // between the two popup entries.
            switch (this.state) {
                case 0:
                    if (this.focused) {
                        this.cursor.decrement();
                    }
                    break;
                case 1:
                    if (this.firstEntrySelected) {
                        this.firstEntrySelected = false;
                    } else {
                        this.firstEntrySelected = true;
                    }
            }

            this.refreshView();
        }

        return true;
    }

    public final boolean onDown() {
        if (this.active && this.focused) {
            switch (this.state) {
                case 0:
                    if (this.focused) {
                        // Indices 2 and 5 are the bottom row of each column, so pressing down
                        // there drops focus instead of moving, e.g. cursor 2 stays 2 and focused
                        // turns false.
                        if (this.cursor.getCurrent() == 2 || this.cursor.getCurrent() == 5) {
                            this.setFocus(false);
                            break;
                        }

                        this.cursor.increment();
                    }
                    break;
                case 1:
                    if (this.firstEntrySelected) {
                        this.firstEntrySelected = false;
                    } else {
                        this.firstEntrySelected = true;
                    }
            }

            this.refreshView();
        }

        return true;
    }

    public final void nextPage() {
        if (this.active && this.focused) {
            // Order matters: the current actor's slots are written back before the HUD moves on,
            // otherwise changes made here would be lost; only then are the next actor's items
            // loaded.
            this.syncSlots();
            this.owner.hud.selectNextSlot();
            this.loadSlots();
            this.refreshView();
            this.rightButtonShown = true;
        }

    }

    public final void prevPage() {
        if (this.active && this.focused) {
            // Same write-back-then-load order as nextPage; afterwards the left arrow is shown
            // again.
            this.syncSlots();
            this.owner.hud.selectNextSlot();
            this.loadSlots();
            this.refreshView();
            this.leftButtonShown = true;
            this.refreshView();
        }

    }

    private void refreshView() {
        // Shows the item under the cursor in the backpack panel (panels[0]), passing null for an
        // empty slot; does nothing while inactive.
        if (this.active && this.owner != null && this.owner.panels != null && this.cursor != null && this.slots != null) {
            ((BackpackPanel) this.owner.panels[0]).selectItem(this.slots[this.cursor.getCurrent()]);
        }

    }

    /**
     * Unequips the slot chosen through the menu, removing its stats, and returns its item id;
     * -1 when nothing was chosen. Clears the choice so a second call returns -1.
     */
    public final int popUnequipped() {
        if (this.selectedIndex > -1) {
            int itemIndex = this.slots[this.selectedIndex].getItemId();
            // Stats are removed while the item is still in its slot, since removeSlotStats reads
            // it from there.
            this.removeSlotStats(this.selectedIndex);
            this.slots[this.selectedIndex] = null;
            this.selectedIndex = -1;
            return itemIndex;
        } else {
            return -1;
        }
    }

    public final boolean isBusy() {
        // True while the popup is open.
        return this.state != 0;
    }

    private boolean isSlotEmpty() {
        if (this.slots[this.cursor.getCurrent()] == null) {
            return true;
        }

        return false;
    }

    public final void tick(long time) {
        // Advances the shown actor's current animation by the given time; when advanceFrame
        // returns true the same animation is started again, so it loops while the view is active.
        if (this.active && this.owner.actors[this.owner.hud.getSelectedSlot()].advanceFrame(this.owner.actors[this.owner.hud.getSelectedSlot()].animIndex, time, true, this.owner.actors[this.owner.hud.getSelectedSlot()].actionResource.sequences)) {
            this.owner.actors[this.owner.hud.getSelectedSlot()].startAnimation(this.owner.actors[this.owner.hud.getSelectedSlot()].animIndex);
        }

    }

    /**
     * current / 3 selects the column (x step 93) and current % 3 the row (y step 22). Slot 4 is x
     * step 1, y step 1.
     */
    private int cursorColumn() {
        return this.cursor.getCurrent() / 3;
    }

    /**
     * Example: cursor 4 gives column 1 and row 1, that is offsets 93 and 22 from the grid origin.
     */
    private int cursorRow() {
        return this.cursor.getCurrent() % 3;
    }

    public final void paint(Graphics g) {
        if (this.active) {
            switch (this.state) {
                case 0:
                    this.paintContents(g);
                    break;
                case 1:
                    this.paintContents(g);
                    // The popup sits 20 pixels right of the cursor slot's icon position, e.g.
                    // cursor 4 puts its top entry at originX + 145, originY + 26.
                    int menuX = this.originX + this.cursorColumn() * 93 + 32;
                    int menuY = this.originY + this.cursorRow() * 22 + 4;
                    int frameHeight = this.menu.getFrameHeight();
                    // The highlighted grid goes to whichever entry is selected: grid 1 on the top
                    // entry when firstEntrySelected, on the bottom one otherwise.
                    if (this.firstEntrySelected) {
                        this.menu.setGrid(1);
                    } else {
                        this.menu.setGrid(0);
                    }

                    this.menu.setFrame(0);
                    this.menu.drawGrid(g, menuX + 20, menuY);
                    if (this.firstEntrySelected) {
                        this.menu.setGrid(0);
                    } else {
                        this.menu.setGrid(1);
                    }

                    // Frame 1 is the second entry, drawn one frame height below the first.
                    this.menu.setFrame(1);
                    this.menu.drawGrid(g, menuX + 20, menuY + frameHeight);
            }
        }

    }

    private void paintContents(Graphics g) {
        g.drawImage(this.backImage, this.originX, this.originY, 0);
        if (this.leftButtonShown) {
            // Left arrow at (9, 30) from the origin; the right one at (150, 30).
            g.drawImage(this.buttonImage, this.originX + 9, this.originY + 30, 0);
        }

        if (this.rightButtonShown) {
            // Same button image drawn mirrored for the right side.
            g.drawRegion(this.buttonImage, 0, 0, this.buttonImage.getWidth(), this.buttonImage.getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, this.originX + 150, this.originY + 30, 0);
        }

        // The actor's current animation frame is drawn at (86, 68) from the origin using its
        // loaded action resource.
        int actorX = this.originX + 86;
        int actorY = this.originY + 68;
        this.owner.actors[this.owner.hud.getSelectedSlot()].drawFrame(g, actorX, actorY, this.owner.actors[this.owner.hud.getSelectedSlot()].actionResource.regions, this.owner.actors[this.owner.hud.getSelectedSlot()].actionResource.frames, this.owner.actors[this.owner.hud.getSelectedSlot()].actionResource.sequences, this.owner.actors[this.owner.hud.getSelectedSlot()].actionResource.images);
        if (this.slots != null) {
            for (int col = 0; col < 2; ++col) {
                for (int row = 0; row < 3; ++row) {
                    // col * 3 + row matches the cursor's index layout, so slot 4 is drawn at
                    // column 1, row 1.
                    if (this.slots[col * 3 + row] != null) {
                        this.slots[col * 3 + row].drawAt(g, this.originX + col * 93 + 32, this.originY + row * 22 + 4);
                    }
                }
            }
        }

        if (this.owner.actors[this.owner.hud.getSelectedSlot()] != null) {
            TextPanel.drawOutlinedString(g, this.owner.actors[this.owner.hud.getSelectedSlot()].getName(), this.originX + 87, this.originY + 2, 16747520, 0, Graphics.HCENTER | Graphics.TOP);
        }

        int statsX = this.originX + 59;
        // Stats block: level, HP, MP and experience down the left column 12 pixels apart;
        // strength, intelligence, attack and armor in a second column 84 to 94 pixels further
        // right.
        int statsY = this.originY + 90;
        // getSelectedActor is called once per field here; every value assumes it keeps returning
        // the same object while painting.
        if (this.owner.hud.getSelectedActor() != null) {
            TextPanel.drawNumber(g, statsX, statsY, 0, this.owner.hud.getSelectedActor().getLevel());
            // The second number shown is the counter's max minus one, e.g. an HP counter with max
            // 101 shows its current value against 100.
            TextPanel.drawNumberWithChar(g, this.owner.hud.getSelectedActor().hpCounter.getCurrent(), this.owner.hud.getSelectedActor().hpCounter.getMax() - 1, statsX, statsY + 12);
            TextPanel.drawNumberWithChar(g, this.owner.hud.getSelectedActor().mpCounter.getCurrent(), this.owner.hud.getSelectedActor().mpCounter.getMax() - 1, statsX, statsY + 24);
            TextPanel.drawNumberWithChar(g, this.owner.hud.getSelectedActor().expCounter.getCurrent(), this.owner.hud.getSelectedActor().expCounter.getMax() - 1, statsX, statsY + 36);
            TextPanel.drawNumber(g, statsX + 10 + 84, statsY, 0, this.owner.hud.getSelectedActor().getStrength());
            TextPanel.drawNumber(g, statsX + 10 + 84, statsY + 12, 0, this.owner.hud.getSelectedActor().getIntelligence());
            // Attack shows the counter's min and max - 1 as a range rather than a current value.
            TextPanel.drawNumberWithChar(g, this.owner.hud.getSelectedActor().attackCounter.getMin(), this.owner.hud.getSelectedActor().attackCounter.getMax() - 1, statsX + 84, statsY + 24);
            TextPanel.drawNumber(g, statsX + 10 + 84, statsY + 36, 0, this.owner.hud.getSelectedActor().armor);
        }

        if (this.focused) {
            // The 21 by 20 cursor box starts two pixels left of and one above the slot's icon
            // position (32, 4).
            SpriteSheet.drawRandomRect(g, this.originX + this.cursorColumn() * 93 + 30, this.originY + this.cursorRow() * 22 + 3, 21, 20);
        }

    }

    public final void setActive(boolean active) {
        if (active) {
            this.slots = new Item[6];
            this.loadSlots();
            // active must be set before refreshView, which does nothing while inactive.
            this.active = active;
            this.refreshView();
        } else {
            // Only a view that was active writes its slots back to the actor before they are
            // dropped; the HUD then returns to its first slot.
            if (this.active) {
                this.syncSlots();
                if (this.owner != null && this.owner.hud != null) {
                    this.owner.hud.selectSlot(0);
                    this.owner.hud.refresh();
                }
            }

            this.active = active;
            this.slots = null;
            this.setFocus(false);
        }

    }

    public final boolean toggleActive() {
        // Returns the state after the toggle.
        this.setActive(!this.active);
        return this.active;
    }

    private void removeSlotStats(int slot) {
        // An empty slot has no stats to remove.
        if (this.slots[slot] != null) {
            this.owner.actors[this.owner.hud.getSelectedSlot()].removeStats(this.slots[slot]);
        }

    }

    /**
     * This view takes no drops and gives up no items through remove; both calls return false.
     */
    public final boolean remove(int slot) {
        return false;
    }

    public final boolean accept(Object obj, int slot) {
        return false;
    }

    /**
     * Like nextPage without the focus check or arrow reset: writes back, advances the HUD slot and
     * reloads; when inactive it does nothing and returns false.
     */
    public final boolean reload() {
        if (this.active) {
            this.syncSlots();
            this.owner.hud.selectNextSlot();
            this.loadSlots();
            this.refreshView();
            return true;
        } else {
            return false;
        }
    }
}
