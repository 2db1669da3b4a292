/*
 * Holds the shared state of an inventory item (type, level, prices, bonuses, stack count,
 * equipment slot and icon) and exposes it through final getters that subclasses cannot override.
 * readItem is the factory: it reads only the first int of the given stream to choose a concrete
 * subclass, which is constructed from the item id alone. drawAt paints the icon, using the color
 * field both as pen color and to decide whether a frame is drawn around it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base for items; equipSlot is the equipment slot returned by getSlot.
 */
public abstract class Item implements Renderable {
    protected int type = -1;
    protected int level = 0;
    protected String name = null;
    protected String description = null;
    protected String extra = null;
    protected Image icon = null;
    protected int color = 0;
    protected int medalPrice = 0;
    protected int count = 0;
    protected int itemId = -1;
    protected int rawValue;
    protected boolean locked;
    protected int uses = 0;
    protected boolean stackable = false;
    protected int[] stats = null;
    protected int defense = 0;
    protected int attack = 0;
    protected int critBonus = 0;
    protected int equipSlot = -1;
    /**
     * getDestination returns this same array, so callers that write into it change the item's
     * copy.
     */
    protected int[] destination = new int[]{-1, -1, -1};

    public final int getItemId() {
        return this.itemId;
    }

    public final int getColor() {
        return this.color;
    }

    public final int getLevel() {
        return this.level;
    }

    public final int getSlot() {
        return this.equipSlot;
    }

    public final int getType() {
        return this.type;
    }

    public final boolean isType(int otherId) {
        if (this.type == otherId) {
            return true;
        }
        return false;
    }

    public final int getCritBonus() {
        return this.critBonus;
    }

    public final int getStrengthBonus() {
        // stats is indexed 0 for strength and 2 for intelligence; a null array means no bonus.
        return this.stats != null ? this.stats[0] : 0;
    }

    public final int getIntelligenceBonus() {
        return this.stats != null ? this.stats[2] : 0;
    }

    public final int getAttack() {
        return this.attack;
    }

    public final int getDefense() {
        return this.defense;
    }

    public final int getUses() {
        return this.uses;
    }

    public final boolean isStackable() {
        return this.stackable;
    }

    public final void setUses(int uses) {
        this.uses = uses;
    }

    public final void incrementCount(int amount) {
        ++this.count;
    }

    public final void decreaseCount(int amount) {
        this.count -= amount;
    }

    public final String getLabel() {
        return this.name;
    }

    public final String getDescription() {
        return this.description;
    }

    public final int getCount() {
        return this.count;
    }

    public final int getSellPrice() {
        // Integer division rounds down, e.g. a price of 100 sells for 33.
        return this.rawValue / 3;
    }

    public final int getMedalPrice() {
        return this.medalPrice;
    }

    public final boolean drawAt(Graphics g, int x, int y) {
        // A negative color keeps whatever pen color earlier drawing left set.
        if (this.color >= 0) {
            g.setColor(this.color);
        }

        if (this.color != 16777215) {
            // drawRect spans width + 1 by height + 1 pixels, so starting one pixel up and left
            // frames the icon with a one-pixel border; icon must be non-null here.
            g.drawRect(x - 1, y - 1, this.icon.getWidth() + 1, this.icon.getHeight() + 1);
        }

        g.drawImage(this.icon, x, y, 0);
        return true;
    }

    public final int[] getDestination() {
        return this.destination;
    }

    public final boolean isLocked() {
        return this.locked;
    }

    public final int getPrice() {
        return this.rawValue;
    }

    public static Renderable readItem(int itemId, InputStream stream) {
        // Ids of zero or below, or a missing stream, give null without reading anything.
        if (itemId <= 0) {
            return null;
        }
        if (stream != null) {
            DataInputStream data = new DataInputStream(stream);

            try {
                // the first int of the stream selects the item type
                switch (data.readInt()) {
                    case 0:
                    case 2:
                        data.close();
                        return new NonConsumableItem(itemId);
                    case 1:
                    case 4:
                        data.close();
                        return new ConsumableItem(itemId);
                    case 3:
                        data.close();
                        return new BackpackItem(itemId);
                    default:
                        return null;
                }
            } catch (IOException e) {
                // A read failure, such as a stream shorter than four bytes, is logged with the id
                // and yields null.
                System.out.println("生产物品出错!" + itemId);
                return null;
            }
        }
        return null;
    }
}
