/*
 * Loads one skill's definition from a binary resource and provides its level-dependent numbers,
 * its tooltip text and its battle dispatch. Each of the four levels 0 to 3 has its own
 * BoundedCounter range (tier0 to tier3) and its own MP cost, and the current level chooses among
 * them in rollDamage, getLevelStats, getMpCost and buildText. applyEffect routes by type and
 * skillId to a SkillPanel handler and returns that handler's result, or -1. The tooltip is rebuilt
 * only through updateText, and slot with updatePosition places the icon and name drawn by
 * paintIcon and paintName.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Skill {
    private String name;
    /**
     * Tooltip text built by buildText; it stays null until updateText finds a description.
     */
    private StringBuffer text;
    private String description;
    private int requiredLevel;
    /**
     * Current level, which selects the tier, the MP cost and the text. setLevel keeps it within 0
     * to 3, but the value read from the resource is stored without a check.
     */
    byte level;
    private int type;
    int duration;
    private int range;
    /**
     * Per-level value ranges: rollDamage and getStatBonus draw from them, while buildText and
     * getLevelStats show their bounds.
     */
    private BoundedCounter tier0;
    private BoundedCounter tier1;
    private BoundedCounter tier2;
    private BoundedCounter tier3;
    int skillId;
    private boolean enabled;
    private Image icon = null;
    private String iconPath = null;
    public int hitFrame;
    /**
     * Always 0 after construction; the value stored in the resource is discarded.
     */
    public int bonus;
    public int posX;
    public int posY;
    public byte slot;
    private int mpCost0;
    private int mpCost1;
    private int mpCost2;
    private int mpCost3;
    /**
     * Icon positions for the four slots, 22 pixels apart. SkillPanel.scrollBase is added once,
     * when the Skill is constructed, so later changes to it do not move existing slots.
     */
    private int[][] slotPositions = new int[][]{
            {114, 61 + SkillPanel.scrollBase},
            {114, 83 + SkillPanel.scrollBase},
            {114, 105 + SkillPanel.scrollBase},
            {114, 127 + SkillPanel.scrollBase}};
    public byte state;
    public ActionResource effect;

    /**
     * Width of one full-width CJK character in UiFonts.font, used to space every name character
     * the same. It is read when the class initializes, so UiFonts.font must exist by then.
     */
    static int charWidth = UiFonts.font.charWidth('国');

    /**
     * Reads fields in the fixed order of the .sk resource, then loads the icon and builds the
     * text. A failed read closes the stream without reporting anything and leaves the remaining
     * fields at their defaults.
     */
    public Skill(int id) {
        DataInputStream stream = new DataInputStream(
                getClass().getResourceAsStream("/ResSkill/Skill" + id + ".sk"));
        try {
            this.name = stream.readUTF();
            this.description = stream.readUTF();
            this.iconPath = stream.readUTF();
            this.requiredLevel = stream.readInt();
            this.type = stream.readInt();
            this.duration = stream.readInt();
            this.range = stream.readInt();
            this.tier0 = new BoundedCounter(stream.readInt(), stream.readInt(), 0);
            this.tier1 = new BoundedCounter(stream.readInt(), stream.readInt(), 0);
            this.tier2 = new BoundedCounter(stream.readInt(), stream.readInt(), 0);
            this.tier3 = new BoundedCounter(stream.readInt(), stream.readInt(), 0);
            this.mpCost0 = stream.readInt();
            this.mpCost1 = stream.readInt();
            this.mpCost2 = stream.readInt();
            this.mpCost3 = stream.readInt();
            this.hitFrame = stream.readInt();
            this.bonus = stream.readInt();
            // The bonus is read only to keep the stream position, then replaced by 0.
            this.bonus = 0;
            // This boolean is read and dropped so that enabled, level and skillId come from the
            // right offsets.
            stream.readBoolean();
            this.enabled = stream.readBoolean();
            this.level = stream.readByte();
            this.skillId = stream.readInt();
            this.state = 0;
            stream.close();
        } catch (IOException e) {
            try {
                stream.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        try {
            if (this.iconPath != null) {
                // Only the twelve ids listed keep their own icon; every other skill switches to
                // the shared monster icon path. The load after this block then creates the icon
                // from whichever path is set.
                if (this.skillId != 37 && this.skillId != 73 && this.skillId != 24
                        && this.skillId != 45 && this.skillId != 22 && this.skillId != 6
                        && this.skillId != 17 && this.skillId != 75 && this.skillId != 8
                        && this.skillId != 35 && this.skillId != 34 && this.skillId != 74) {
                    this.iconPath = "/ResSkill/skillIconMonster.png";
                    this.icon = Image.createImage(this.iconPath);
                }
                this.icon = Image.createImage(this.iconPath);
            }
        } catch (IOException ignored) {
        }

        this.updateText();
    }

    public final void updateText() {
        // The first call creates the buffer; later calls empty and refill the same buffer, so a
        // level change appears in the text only after this is called again.
        if (this.description != null && this.text == null) {
            this.text = new StringBuffer();
            this.buildText();
        } else if (this.description != null && this.text != null) {
            this.text.delete(0, this.text.length());
            this.buildText();
        }
    }

    private void buildText() {
        this.text.append(this.description);
        // Types other than 3 get the attack layout: level, damage range, MP cost, range and
        // duration.
        if (this.type != 3) {
            this.text.append(">-技能等级:" + this.level + ">-攻击力:" + this.getLevelStats()[0] + "-" + this.getLevelStats()[1] + ">-消耗MP:" + this.getLevelStats()[2] + ">-攻击范围:" + this.range + ">-持续回合:" + this.duration);
            return;
        }
        if (this.type == 3) {
            StringBuffer s = new StringBuffer(">-当前技能等级:" + this.level + ";>-");
            String effectText = null;
            // Only ids 17, 45, 73 and 74 set effectText. 17 shows the heal range of the current
            // tier, 45 a fixed line, 73 a fresh random armor roll (so its text can change on each
            // rebuild) and 74 a percentage taken from the tier's lower bound.
            switch (this.getSkillId()) {
                case 17 ->
                        effectText = (this.level == 0) ? new StringBuffer("增加").append(this.tier0.getMin()).append("-").append(this.tier0.getMax()).append("点生命;").toString() : ((this.level == 1) ? new StringBuffer("增加").append(this.tier1.getMin()).append("-").append(this.tier1.getMax()).append("点生命;").toString() : ((this.level == 2) ? new StringBuffer("增加").append(this.tier2.getMin()).append("-").append(this.tier2.getMax()).append("点生命;").toString() : ((this.level == 3) ? new StringBuffer("增加").append(this.tier3.getMin()).append("-").append(this.tier3.getMax()).append("点生命;").toString() : null)));
                case 45 -> effectText = "增加0点伤害;";
                // an out-of-range level falls back to the percentage text
                case 73 ->
                        effectText = (this.level == 0) ? new StringBuffer("增加").append(this.tier0.randomize()).append("点护甲值;").toString() : ((this.level == 1) ? new StringBuffer("增加").append(this.tier1.randomize()).append("点护甲值;").toString() : ((this.level == 2) ? new StringBuffer("增加").append(this.tier2.randomize()).append("点护甲值;").toString() : ((this.level == 3) ? new StringBuffer("增加").append(this.tier3.randomize()).append("点护甲值;").toString() : "增加" + (10 - this.getLevelStats()[0]) + "%伤害;")));
                // With a tier lower bound of 4, this gives 10 - 4 = 6 percent.
                case 74 -> effectText = "增加" + (10 - this.getLevelStats()[0]) + "%伤害;";
            }
            this.text.append(s.append(effectText).append(">-消耗MP:").append(this.getLevelStats()[2]).append(">-攻击范围:").append(this.range).append(">-持续回合:").append(this.duration).toString());
        }
    }

    /**
     * Rolls damage for the current level: a 0..99 roll at or below critChance is a critical worth 1.5
     * times a fresh tier roll, e.g. 21 becomes 21 + 10 = 31; otherwise a separate tier roll is
     * returned; levels outside 0..3 give 0.
     */
    public final int rollDamage(int critChance, Sprite sp) {
        // Skills with range 3 or more set the battle pause on every roll, critical or not.
        if (range >= 3) {
            BattleScreen.paused = true;
        }

        // The four cases differ only in the tier they roll from.
        switch (this.level) {
            case 0 -> {
                // critChance of 100 or more always crits and a negative one never does.
                if (new BoundedCounter(0, 100, 0).randomize() <= critChance) {
                    // This method only ever sets criticalHit to true; nothing here clears it.
                    sp.criticalHit = true;
                    int n = this.tier0.randomize();
                    BattleScreen.paused = true;
                    BattleScreen.shakeOffset = -2;
                    // Integer halving rounds down: n = 7 gives 7 + 3 = 10.
                    return n + (n / 2);
                }
                return this.tier0.randomize();
            }
            case 1 -> {
                if (new BoundedCounter(0, 100, 0).randomize() <= critChance) {
                    sp.criticalHit = true;
                    int n = this.tier1.randomize();
                    BattleScreen.paused = true;
                    BattleScreen.shakeOffset = -2;
                    return n + (n / 2);
                }
                return this.tier1.randomize();
            }
            case 2 -> {
                if (new BoundedCounter(0, 100, 0).randomize() <= critChance) {
                    sp.criticalHit = true;
                    int n = this.tier2.randomize();
                    BattleScreen.paused = true;
                    BattleScreen.shakeOffset = -2;
                    return n + (n / 2);
                }
                return this.tier2.randomize();
            }
            case 3 -> {
                if (new BoundedCounter(0, 100, 0).randomize() <= critChance) {
                    sp.criticalHit = true;
                    int n = this.tier3.randomize();
                    BattleScreen.paused = true;
                    BattleScreen.shakeOffset = -2;
                    return n + (n / 2);
                }
                return this.tier3.randomize();
            }
            default -> {
                return 0;
            }
        }
    }

    /**
     * Returns {min, max, MP cost} for levels 0 to 3; any other level yields just {-1, -1}, with no
     * MP entry.
     */
    private int[] getLevelStats() {
        return switch (level) {
            case 0 -> new int[]{tier0.getMin(), tier0.getMax(), mpCost0};
            case 1 -> new int[]{tier1.getMin(), tier1.getMax(), mpCost1};
            case 2 -> new int[]{tier2.getMin(), tier2.getMax(), mpCost2};
            case 3 -> new int[]{tier3.getMin(), tier3.getMax(), mpCost3};
            default -> new int[]{-1, -1};
        };
    }

    /**
     * Stores the flag and always reports true.
     */
    public final boolean setEnabled(boolean b) {
        this.enabled = b;
        return true;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Dispatches by type and then by skillId to the matching SkillPanel handler, and returns that
     * handler's value unchanged. Type 1, any other unhandled type and any id not named under its
     * type all return -1, the same value the level check returns.
     */
    public final int applyEffect(Sprite sp, Sprite target, SkillPanel panel) {
        // Refused only when the skill is enabled and sp's level is below requiredLevel; a
        // disabled skill skips this check.
        if (sp.levelCounter.getCurrent() < requiredLevel && enabled) {
            return -1;
        }
        switch (type) {
            case 0:
                // The negated tests read as follows: 22, 28 or 11 call applyDamage; otherwise 41,
                // 43, 49, 31, 70 or 20 call applyStunEffect; otherwise 44, 3, 64 or 46 call
                // applyHitDamage; otherwise 75 calls applyStatus.
                if (22 != skillId && 28 != skillId && 11 != skillId) {
                    if (41 != skillId && 43 != skillId && 49 != skillId && 31 != skillId && 70 != skillId && 20 != skillId) {
                        if (44 != skillId && 3 != skillId && 64 != skillId && 46 != skillId) {
                            if (75 == skillId) return panel.applyStatus(sp, target, this);
                        } else return SkillPanel.applyHitDamage(sp, target, this);
                    } else return SkillPanel.applyStunEffect(sp, target, this);
                } else return panel.applyDamage(sp, target, this);
                break;
            case 2:
                if (6 == skillId || 24 == skillId || 8 == skillId || 37 == skillId || 38 == skillId || 34 == skillId || 35 == skillId || 40 == skillId || 72 == skillId || 50 == skillId || 51 == skillId || 52 == skillId || 56 == skillId || 54 == skillId || 53 == skillId || 57 == skillId || 58 == skillId || 60 == skillId || 63 == skillId || 67 == skillId || 32 == skillId || 33 == skillId || 14 == skillId || 68 == skillId || 69 == skillId || 18 == skillId || 25 == skillId || 23 == skillId || 26 == skillId || 12 == skillId || 13 == skillId || 76 == skillId)
                    return panel.applyDirectDamage(sp, target, this);
                break;
            case 3:
                // Each support id maps to exactly one handler; ids not listed here fall through to
                // -1.
                if (17 == skillId || 42 == skillId) return panel.applyHeal(sp, target, this);
                if (45 == skillId) return panel.applyGuard(sp, target, this);
                if (55 == skillId) return panel.applyRecovery(sp, target, this);
                if (61 == skillId) return panel.applyBuff(sp, target, this);
                if (73 == skillId) return panel.applyStatBuff(sp, target, this);
                if (71 == skillId) return SkillPanel.chargeSkill(sp, this);
                break;
        }
        return -1;
    }

    /**
     * MIDP treats anchor 0 as top-left. The return value is false whether or not an icon was
     * drawn.
     */
    public final boolean paintIcon(Graphics g) {
        if (icon != null) g.drawImage(icon, posX, posY, 0);
        return false;
    }

    public final int getSkillId() {
        // Negative ids are reported as -1.
        return (skillId >= 0) ? skillId : -1;
    }

    public final int getType() {
        return type;
    }

    /**
     * Draws the name one character at a time, starting 40 pixels to the right of posX, with each
     * character in a fixed-width cell; for example, the third character starts at posX + 40 + 2 *
     * charWidth. Returns true only when a name exists.
     */
    public final boolean paintName(Graphics g) {
        if (name != null) {
            for (int i = 0; i < name.length(); i++) {
                TextPanel.drawOutlinedChar(g, name.charAt(i), posX + 40 + i * charWidth, posY + 1, 0xFFD700, 0);
            }
            return true;
        }
        return false;
    }

    public final int getRange() {
        return range;
    }

    public final String getName() {
        return name;
    }

    /**
     * Requires text to exist, which happens only when the resource supplied a description.
     */
    public final String getText() {
        return text.toString();
    }

    /**
     * Copies the cached position of the current slot; a slot outside 0 to 3 leaves posX and posY
     * unchanged.
     */
    public final void updatePosition() {
        switch (slot) {
            case 0 -> {
                posX = slotPositions[0][0];
                posY = slotPositions[0][1];
            }
            case 1 -> {
                posX = slotPositions[1][0];
                posY = slotPositions[1][1];
            }
            case 2 -> {
                posX = slotPositions[2][0];
                posY = slotPositions[2][1];
            }
            case 3 -> {
                posX = slotPositions[3][0];
                posY = slotPositions[3][1];
            }
        }
    }

    /**
     * MP cost of the current level, or -1 outside 0 to 3.
     */
    public final int getMpCost() {
        return switch (level) {
            case 0 -> mpCost0;
            case 1 -> mpCost1;
            case 2 -> mpCost2;
            case 3 -> mpCost3;
            default -> -1;
        };
    }

    public final boolean setSlot(byte s) {
        if (s >= 0 && s <= 3) {
            slot = s;
            return true;
        }
        return false;
    }

    /**
     * Accepts only 0 to 3. The text is not rebuilt here, so updateText must follow for the tooltip
     * to match the new level.
     */
    public final boolean setLevel(int l) {
        if (l >= 0 && l < 4) {
            level = (byte) l;
            return true;
        }
        return false;
    }

    public final byte getLevel() {
        return level;
    }

    /**
     * Rolls from the tier chosen by idx, regardless of the current level; any other index gives 0.
     */
    public final int getStatBonus(int idx) {
        return switch (idx) {
            case 0 -> tier0.randomize();
            case 1 -> tier1.randomize();
            case 2 -> tier2.randomize();
            case 3 -> tier3.randomize();
            default -> 0;
        };
    }

    /**
     * Builds the effect resource at most once, until clearEffect drops it.
     */
    public final void createEffect() {
        if (effect == null)
            effect = new ActionResource(skillId, ActionResource.sdExt);
    }

    public final void clearEffect() {
        if (effect != null)
            effect = null;
    }
}
