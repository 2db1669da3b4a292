package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base for items; position is the equipment slot returned by getSlot, while slot is returned by
 * getPosition.
 */
public abstract class Item implements Renderable {
    protected int id = -1;
    protected int level = 0;
    protected String name = null;
    protected String description = null;
    protected String extra = null;
    protected Image icon = null;
    protected int color = 0;
    protected int slot = 0;
    protected int count = 0;
    protected int index = -1;
    protected int rawValue;
    protected boolean locked;
    protected int uses = 0;
    protected boolean equipped = false;
    protected int[] stats = null;
    protected int power = 0;
    protected int defense = 0;
    protected int kind = 0;
    protected int position = -1;
    protected int[] slotsNeeded = new int[]{-1, -1, -1};

    public final int getIndex() {
        return this.index;
    }

    public final int getColor() {
        return this.color;
    }

    public final int getLevel() {
        return this.level;
    }

    public final int getSlot() {
        return this.position;
    }

    public final int getId() {
        return this.id;
    }

    public final boolean hasId(int otherId) {
        if (this.id == otherId) {
            return true;
        }
        return false;
    }

    public final int getKind() {
        return this.kind;
    }

    public final int getStatFirst() {
        return this.stats != null ? this.stats[0] : 0;
    }

    public final int getStatLast() {
        return this.stats != null ? this.stats[2] : 0;
    }

    public final int getDefense() {
        return this.defense;
    }

    public final int getPower() {
        return this.power;
    }

    public final int getUses() {
        return this.uses;
    }

    public final boolean isEquipped() {
        return this.equipped;
    }

    public final void setUses(int uses) {
        this.uses = uses;
    }

    /**
     * Adds one regardless of amount.
     */
    public final void addUse(int amount) {
        ++this.count;
    }

    public final void removeUses(int amount) {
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

    public final int getRow() {
        return this.rawValue / 3;
    }

    public final int getPosition() {
        return this.slot;
    }

    public final boolean drawAt(Graphics g, int x, int y) {
        if (this.color >= 0) {
            g.setColor(this.color);
        }

        // 16777215 is 0xFFFFFF (white); white items get no border. A negative colour keeps the
        // previous graphics colour.
        if (this.color != 16777215) {
            g.drawRect(x - 1, y - 1, this.icon.getWidth() + 1, this.icon.getHeight() + 1);
        }

        g.drawImage(this.icon, x, y, 0);
        return true;
    }

    public final int[] getStats() {
        return this.slotsNeeded;
    }

    public final boolean isLocked() {
        return this.locked;
    }

    public final int getPrice() {
        return this.rawValue;
    }

    /**
     * Ids of 0 or less give null. Types 0 and 2 map to one class, 1 and 4 to another, 3 to a
     * third; unknown types return null without closing the stream.
     */
    public static Renderable readItem(int itemId, InputStream stream) {
        if (itemId <= 0) {
            return null;
        }
        Object created = null;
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
                System.out.println("生产物品出错!" + itemId);
                return null;
            }
        }
        return null;
    }
}
