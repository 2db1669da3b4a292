/*
 * A scrolling list screen over up to 20 quest slots, with a detail area for the selected quest's
 * description, objective counters, reward items, gold and experience. accept fills the first empty
 * slot and remove clears one and packs the rest forward, so listed quests sit together from slot
 * 0, and missionIndex's max follows the quest count with a floor of 1. missionIndex is the
 * selected slot, pageIndex the highlighted row of a nine-row page and slotIndex the window of
 * slots that page shows; onUp and onDown move all three together, and refreshCurrent reloads the
 * selection's text and rewards. paint, the move handlers and refreshCurrent do nothing until
 * setActive(true) creates the page counters, images and text panels, which setActive(false) drops
 * again.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MissionPanel extends NumericScreen {
    private Quest[] missions = null;
    private Quest currentMission = null;
    /**
     * Selected slot; its max is the number of listed quests, at least 1, so it wraps over filled
     * slots only.
     */
    private BoundedCounter missionIndex = null;
    /**
     * Highlighted row on the page, 0 to 8 once setActive creates it.
     */
    private BoundedCounter pageIndex = null;
    /**
     * Window of slots drawn on the page, from min for pageSize rows; it slides by one slot when
     * the selection moves past a page edge.
     */
    private BoundedCounter slotIndex = null;
    private Image backgroundImage = null;
    private Image focusImage = null;
    private StringBuffer textBuffer = null;
    /**
     * Rewards of currentMission, rebuilt by refreshCurrent and cleared by remove.
     */
    private Item[] rewardItems = null;
    private CountdownTimer doneTimer = null;
    private CountdownTimer newTimer = null;
    private int pageSize = 0;
    /**
     * selectedIndex indexes this table to get a quest id, which getCurrentId and getPending read.
     */
    private static final int[] displayOrder = new int[]{ 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 14, 13, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 31, 32, 33, 30 };
    /**
     * Advanced by remove, not by onUp or onDown.
     */
    private int selectedIndex = 0;
    private ScrollText listPanel = ScrollText.create();
    private ScrollText detailPanel = ScrollText.create();
    private static StringBuffer doneText = null;
    private static StringBuffer newText = null;
    private GameEngine host = null;
    /**
     * The caller's clip, saved by paint and restored after the list is drawn.
     */
    private Rect clipState = null;

    public MissionPanel(GameEngine owner) {
        this.host = owner;
        // These buffers are static but rebuilt on every construction. The prefix lengths 5 and 6
        // are relied on by remove and accept when they truncate back to the prefix.
        doneText = new StringBuffer();
        doneText.append("完成任务:");
        newText = new StringBuffer();
        newText.append("获得新任务:");
        this.textBuffer = new StringBuffer();
        // Twenty slots and nine rows per page; missionIndex starts with max 1 for an empty list.
        this.pageSize = 9;
        this.missions = new Quest[20];
        this.missionIndex = new BoundedCounter(0, 1, 0);
        this.doneTimer = new CountdownTimer();
        this.newTimer = new CountdownTimer();
    }

    public final Quest[] getMissions() {
        return this.missions;
    }

    public final void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    public final int getCurrentId() {
        // Returns -1 when selectedIndex falls outside displayOrder, for example after remove has
        // advanced it past the last entry.
        return displayOrder != null && this.selectedIndex >= 0 && this.selectedIndex < displayOrder.length ? displayOrder[this.selectedIndex] : -1;
    }

    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    /**
     * Does nothing when the panel is inactive or the selected slot is empty, leaving
     * currentMission as it was. Each getRewards entry is read as an item id in [0] and its uses in
     * [1]. The list text goes on the highlighted row, pageIndex times the focus image height below
     * the first row, the same place paint draws the focus bar.
     */
    private void refreshCurrent() {
        if(this.active && this.missionIndex.getCurrent() >= 0 && this.missionIndex.getCurrent() < missions.length && this.missions[this.missionIndex.getCurrent()] != null) {
            this.currentMission = this.missions[this.missionIndex.getCurrent()];
            if(this.currentMission != null) {
                this.rewardItems = null;
                int[][] itemRefs = this.currentMission.getRewards();
                if(itemRefs != null && itemRefs.length > 0) {
                    rewardItems = new Item[itemRefs.length];

                    for(int itemIter = 0; itemIter < this.rewardItems.length; ++itemIter) {
                        // getItem runs twice per entry and the second result is the one stored.
                        // Entries it cannot resolve stay null and are skipped when drawn.
                        if(this.getItem(itemRefs[itemIter][0]) != null) {
                            this.rewardItems[itemIter] = this.getItem(itemRefs[itemIter][0]);
                            this.rewardItems[itemIter].setUses(itemRefs[itemIter][1]);
                        }
                    }
                }
            }

            System.gc();
            this.listPanel.setTextBounds((new StringBuffer(String.valueOf(this.currentMission.getName()))).append(this.statusText(this.currentMission)).toString()
                    , this.originX + 2
                    , this.originY + 36 + this.pageIndex.getCurrent() * this.focusImage.getHeight()
                    , 81
                    , 15
                    , 0);
            this.detailPanel.setTextBounds(this.currentMission.getDescription(), this.originX + 88, this.originY + 35, 134, 66, 0);
        }

    }

    /**
     * Counts filled slots across all 20.
     */
    private int countMissions() {
        int counter = 0;

        for(int iter = 0; iter < missions.length; ++iter) {
            if(this.missions[iter] != null) {
                ++counter;
            }
        }

        return counter;
    }

    /**
     * State 1 gives the unfinished label, 2 the completed label and any other state the failed
     * label.
     */
    private static String statusText(Quest mission) {
        return mission != null && mission.getState() == 1 ? "(未完成)" : (mission.getState() == 2 ? "(完成)" : "(失败)");
    }

    /**
     * -1 forces no state: accept keeps a completed quest's state and marks the others 1.
     */
    public final boolean accept(Object missionObject) {
        return this.accept(missionObject, -1);
    }

    public final void paint(Graphics g) {
        if(this.active) {
            g.setFont(UiFonts.font);
            if(this.backgroundImage != null) {
                g.drawImage(this.backgroundImage, this.originX, this.originY, 0);
            }

            if(this.detailPanel != null) {
                this.detailPanel.paint(g, false);
                // The description scrolls one step every second frame of the host's frame counter.
                if(this.host.frameCounter % 2 == 0) {
                    this.detailPanel.update(1, 0L);
                }
            }

            // The focus bar is drawn only when at least two quests are listed.
            if(this.missionIndex.getMax() > 1) {
                g.drawImage(this.focusImage, this.originX + 2, this.originY + this.pageIndex.getCurrent() * this.focusImage.getHeight() + 36, 0);
            }

            // The caller's clip is saved so the list can be confined to its 81 by 152 area and
            // then put back.
            this.clipState.posX = g.getClipX();
            this.clipState.posY = g.getClipY();
            this.clipState.width = g.getClipWidth();
            this.clipState.height = g.getClipHeight();
            g.setClip(this.originX + 2, this.originY + 34, 81, 152);
            if(this.currentMission != null) {
                // Draws pageSize rows starting at the window's first slot. increment wraps to min
                // after max - 1 and the window spans exactly pageSize slots, so each row shows the
                // next slot; a window of 1 to 10 shows slots 1 to 9 on rows 0 to 8.
                this.slotIndex.setCurrent(this.slotIndex.getMin());

                int row;
                for(row = 0; row < this.pageSize; ++row) {
                    if(this.missions[this.slotIndex.getCurrent()] != null) {
                        // The selected quest is drawn by the scrolling listPanel, stepping every
                        // third frame; other rows are plain orange text.
                        if(this.missionIndex.getCurrent() == this.slotIndex.getCurrent()) {
                            this.listPanel.paint(g, false);
                            if(this.host.frameCounter % 3 == 0) {
                                this.listPanel.update(1, 0L);
                            }
                        } else {
                            g.setColor(255, 141, 0);
                            this.textBuffer.delete(0, this.textBuffer.length());
                            this.textBuffer.append(this.missions[this.slotIndex.getCurrent()].getName());
                            this.textBuffer.append(statusText(this.missions[this.slotIndex.getCurrent()]));
                            TextPanel.drawText(g, this.textBuffer.toString(), this.originX + 2, this.originY + 36 + row * this.focusImage.getHeight(), UiFonts.font, 0);
                        }
                    }

                    this.slotIndex.increment();
                }
            }

            g.setClip(this.clipState.posX, this.clipState.posY, this.clipState.width, this.clipState.height);
            // Passes the 1-based selection and the list size, or 0 and 0 when no quest is listed.
            if(this.missionIndex != null) {
                if(this.countMissions() > 0) {
                    TextPanel.drawNumberWithChar(g, this.missionIndex.getCurrent() + 1, this.missionIndex.getMax(), this.originX + 120, this.originY + 2);
                } else {
                    TextPanel.drawNumberWithChar(g, 0, 0, this.originX + 120, this.originY + 2);
                }
            }

            // With no quests at all, the detail area below is skipped.
            boolean empty = true;
            for(int iter = 0; iter < this.missions.length; ++iter) {
                if(this.missions[iter] != null) {
                    empty = false;
                }
            }

            if(empty) {
                return;
            } else {
                // Objective lines start 103 px below the panel top and are spaced by the font's
                // character width from TextPanel.charWidth.
                int textInnerOffset = this.originY + 103;
                int textRight = this.originX + 94;
                int textSpacing = TextPanel.charWidth(UiFonts.font);
                if(this.currentMission != null) {
                    g.setColor(16766720);
                    if(this.currentMission.getItems() != null) {
                        for(int textIter = 0; textIter < this.currentMission.getItems().length; ++textIter) {
                            if(this.currentMission.getItems()[textIter] != null) {
                                // Each item line reads the counter's text and ":" followed by
                                // current/max, one text line apart.
                                String textLine = (new StringBuffer(String.valueOf(this.currentMission.getItems()[textIter].getText()))).append(":").toString();
                                g.drawString(textLine, textRight, textInnerOffset + textIter * textSpacing, 0);
                                TextPanel.drawNumberWithChar(g, this.currentMission.getItems()[textIter].getCurrent(), this.currentMission.getItems()[textIter].getMax(), textRight + TextPanel.textWidth(textLine, UiFonts.font) + 2, textInnerOffset + textIter * textSpacing + 6);
                            }
                        }
                    }
                }

                // Reward names and icons first, then the experience and gold figures right-aligned
                // at x offset 180.
                this.drawNames(g, this.originX + 90, this.originY + 135);
                this.drawRewardItems(g, this.originX + 101, this.originY + 163);
                if(this.currentMission != null) {
                    TextPanel.drawNumberRight(g, this.originX + 180, this.originY + 171, 0, this.currentMission.getRewardGold());
                }

                if(this.currentMission != null) {
                    TextPanel.drawNumberRight(g, this.originX + 180, this.originY + 144, 0, this.currentMission.getRewardExp());
                }

            }
        }
    }

    /**
     * Every non-null reward label is drawn at the same x and y.
     */
    private void drawNames(Graphics g, int x, int y) {
        g.setColor(0, 255, 0);
        if(this.rewardItems != null && this.rewardItems.length > 0) {
            for(int iter = 0; iter < this.rewardItems.length; ++iter) {
                if(this.rewardItems[iter] != null) {
                    g.drawString(this.rewardItems[iter].getLabel(), x, y, 0);
                }
            }

        }
    }

    private void drawRewardItems(Graphics g, int x, int y) {
        g.setColor(0, 255, 0);
        if(this.rewardItems != null && this.rewardItems.length > 0) {
            for(int iter = 0; iter < this.rewardItems.length; ++iter) {
                if(this.rewardItems[iter] != null) {
                    this.rewardItems[iter].drawAt(g, x, y);
                }
            }

        }
    }

    /**
     * Ignored when no listed quest has missionId.
     */
    public final void setQuestState(int missionId, int status) {
        if(this.findQuest(missionId) != null) {
            this.findQuest(missionId).setState(status);
        }

    }

    /**
     * Acts only when active with two or more quests. On the last row at the last quest the row
     * goes to 0 and the window resets to slots 0 to 8; at the last quest on an earlier row only
     * the row goes to 0; on the last row otherwise the window slides down one slot; else the row
     * moves down. increment then wraps the selection from the last quest to the first. With 12
     * quests, window 0 to 8 and row 8 on quest 8, the window becomes 1 to 9 with quest 9 on row 8.
     */
    public final boolean onDown() {
        if(this.active) {
            if(this.missionIndex.getMax() > 1) {
                if(this.pageIndex.isAtMax() && this.missionIndex.isAtMax()) {
                    this.pageIndex.setCurrent(this.pageIndex.getMin());
                    this.slotIndex.setMin(0);
                    this.slotIndex.setMax(this.pageSize);
                    this.slotIndex.setCurrent(0);
                } else if(this.missionIndex.isAtMax()) {
                    this.pageIndex.setCurrent(this.pageIndex.getMin());
                } else if(this.pageIndex.isAtMax()) {
                    // paint resets the slot counter's current before drawing, so only min and max
                    // matter here.
                    this.slotIndex.setMin(this.slotIndex.getMin() + 1);
                    this.slotIndex.setMax(this.slotIndex.getMax() + 1);
                    this.slotIndex.setCurrent(this.slotIndex.getMax());
                } else {
                    this.pageIndex.incrementToMax();
                }

                this.missionIndex.increment();
                this.refreshCurrent();
            }
        }

        return true;
    }

    public final boolean update() {
        return true;
    }

    public final void tick(long dtMs) {

    }

    public final boolean onLeft() {
        return true;
    }

    public final boolean onRight() {
        return true;
    }

    /**
     * Moves the selection up one mission, which mirrors onDown. From the first mission it wraps to
     * the last.
     */
    public final boolean onUp() {
        if(this.active) {
            if(this.missionIndex.getMax() > 1) {
                // At the first quest on row 0, fewer quests than page rows just moves the row to
                // the last quest; otherwise the window becomes the last pageSize slots and the row
                // the last row. With 12 quests the window is 3 to 11, setCurrent(9) clamps the row
                // to 8 and decrement wraps the selection to quest 11.
                if(this.pageIndex.isAtMin() && this.missionIndex.isAtMin()) {
                    if(this.missionIndex.getMax() < this.pageIndex.getMax()) {
                        this.pageIndex.setCurrent(this.missionIndex.getMax() - 1);
                    } else {
                        this.slotIndex.setMax(this.missionIndex.getMax());
                        this.slotIndex.setMin(this.slotIndex.getMax() - this.pageSize);
                        this.slotIndex.setCurrent(this.slotIndex.getMax());
                        this.pageIndex.setCurrent(this.pageIndex.getMax());
                    }
                } else if(this.pageIndex.isAtMin()) {
                    // On row 0 past the first quest, the window slides up one slot and the row
                    // stays.
                    this.slotIndex.setMin(this.slotIndex.getMin() - 1);
                    this.slotIndex.setMax(this.slotIndex.getMax() - 1);
                    this.slotIndex.setCurrent(this.slotIndex.getMax());
                } else {
                    this.pageIndex.decrementToMin();
                }

                this.missionIndex.decrement();
                this.refreshCurrent();
            }
        }

        return true;
    }


    /**
     * Removes the mission with missionId, shows the "completed" message and
     * bumps selectedIndex. It always returns false.
     */
    public final boolean remove(int missionId) {
        // Only the first matching slot is cleared, its name follows the fixed prefix in the
        // message, and selectedIndex advances only on a match.
        int lockIdx;
        for(lockIdx = 0; lockIdx < this.missions.length; ++lockIdx) {
            if(this.missions[lockIdx] != null && this.missions[lockIdx].getId() == missionId) {
                doneText.delete(5, doneText.length());
                doneText.append(this.missions[lockIdx].getName());
                this.host.hud.showMessage(doneText.toString());
                ++this.selectedIndex;
                this.missions[lockIdx] = null;
                this.currentMission = null;
                this.rewardItems = null;
                System.gc();
                break;
            }
        }

        // Move empty slots to the end of the list.
        for(int shiftIdx = 0; shiftIdx < this.missions.length; ++shiftIdx) {
            // Each pass swaps an empty slot with its right neighbour, so quests keep their order
            // while gaps drift right; A, null, B becomes A, B, null.
            for(lockIdx = 0; lockIdx < this.missions.length - shiftIdx - 1; ++lockIdx) {
                if(this.missions[lockIdx] == null) {
                    Quest missionSlot = this.missions[lockIdx];
                    this.missions[lockIdx] = this.missions[lockIdx + 1];
                    this.missions[lockIdx + 1] = missionSlot;
                }
            }
        }

        // The listed count shrinks with a floor of 1, and setMax pulls the selection back when it
        // was on the last quest.
        if(this.missionIndex.getMax() >= 2) {
            this.missionIndex.setMax(this.missionIndex.getMax() - 1);
        }

        // Reloads whatever quest the unchanged missionIndex now points to after the shift; while
        // inactive, currentMission stays null.
        this.refreshCurrent();
        return false;
    }

    /**
     * Returns false for a null object, a quest id already listed or a full array. A
     * completionValue above -1 becomes the state; otherwise an incomplete quest is marked 1, which
     * statusText shows as unfinished. The new-quest message then shows the name after its prefix.
     */
    public final boolean accept(Object missionObj, int completionValue) {
        if(this.missions != null && missionObj != null) {
            int newMissionId = ((Quest)missionObj).getId();
            boolean duplicate = false;

            int slotIndex;
            for(slotIndex = 0; slotIndex < this.missions.length; ++slotIndex) {
                if(this.missions[slotIndex] != null && this.missions[slotIndex].getId() == newMissionId) {
                    duplicate = true;
                    break;
                }
            }

            if(!duplicate) {
                for(slotIndex = 0; slotIndex < this.missions.length; ++slotIndex) {
                    if(this.missions[slotIndex] == null) {
                        this.missions[slotIndex] = (Quest)missionObj;
                        if(completionValue > -1) {
                            this.missions[slotIndex].setState(completionValue);
                        } else if(!this.missions[slotIndex].isCompleted()) {
                            this.missions[slotIndex].setState(1);
                        }

                        // Grows only when the count passes max, so the first quest leaves max at
                        // its floor of 1; 20 is the ceiling.
                        if(this.missionIndex.getMax() < this.countMissions() && this.missionIndex.getMax() < missions.length) {
                            this.missionIndex.setMax(this.missionIndex.getMax() + 1);
                        }

                        this.refreshCurrent();
                        newText.delete(6, newText.length());
                        newText.append(this.missions[slotIndex].getName());
                        this.host.hud.showMessage(newText.toString());
                        return true;
                    }
                }

            }
        } else {
            return false;
        }
        return false;
    }

    /**
     * Opening creates fresh counters at row 0 with window 0 to 8, loads both images and centres
     * the panel on the host screen; a 240 wide screen and 200 wide panel give originX 20. It then
     * reselects the first quest. Closing releases these objects.
     */
    public final void setActive(boolean visible) {
        this.active = visible;
        if(visible) {
            this.pageIndex = new BoundedCounter(0, 9, 0);
            this.slotIndex = new BoundedCounter(0, this.pageSize, 0);

            try {
                this.backgroundImage = Image.createImage("/ResMisionManage/misionmanage.png");
                this.focusImage = Image.createImage("/ResMisionManage/misionfocus.png");
            } catch (IOException e) {
                System.out.println((new StringBuffer("加载任务资源图出错")).append(e).toString());
                e.printStackTrace();
            }

            this.panelHeight = this.backgroundImage.getHeight();
            this.panelWidth = this.backgroundImage.getWidth();
            this.originX = (this.host.screenWidth - this.panelWidth) / 2;
            this.originY = (this.host.screenHeight - this.panelHeight) / 2;
            this.clipState = new Rect();
            this.listPanel = ScrollText.create();
            this.detailPanel = ScrollText.create();
            // Both text panels sit on the same boxes refreshCurrent later passes to setTextBounds,
            // the list box at row 0.
            this.listPanel.configureLayout(this.originX + 2, this.originY + 36, 81, 15, 3, 9127187, 65280, 0, UiFonts.font, true, true);
            this.detailPanel.configureLayout(this.originX + 88, this.originY + 35, 134, 66, 1, 16766720, 65280, 0, UiFonts.font, true, true);
            System.gc();
            this.missionIndex.setCurrent(this.missionIndex.getMin());
            this.refreshCurrent();
        } else {
            this.clipState = null;
            this.currentMission = null;
            this.pageIndex = null;
            this.slotIndex = null;
            this.backgroundImage = null;
            this.focusImage = null;
            this.rewardItems = null;
            this.listPanel = null;
            this.detailPanel = null;
            System.gc();
        }

    }

    /**
     * Returns the new state.
     */
    public final boolean toggleActive() {
        this.setActive(!this.active);
        return this.active;
    }

    public final Quest findByNpc(int npcId) {
        for(int iter = 0; iter < missions.length; ++iter) {
            // Matches on either the from or the to NPC id.
            if(this.missions[iter] != null && (this.missions[iter].getFromId() == npcId || this.missions[iter].getToId() == npcId)) {
                return this.missions[iter];
            }
        }

        return null;
    }

    public final Quest findQuest(int missionId) {
        for(int iter = 0; iter < missions.length; ++iter) {
            if(this.missions[iter] != null && this.missions[iter].getId() == missionId) {
                return this.missions[iter];
            }
        }

        return null;
    }

    /**
     * First quest in slot order for which isToId(npcId) holds and that is completed.
     */
    public final Quest findFinishedMission(int npcId) {
        for(int iter = 0; iter < missions.length; ++iter) {
            if(this.missions[iter] != null && (this.missions[iter].isToId(npcId) && this.missions[iter].isCompleted())) {
                return this.missions[iter];
            }
        }

        return null;
    }

    /**
     * Sets every objective counter of every listed quest to 0.
     */
    public final void clearItemCounts() {
        for(int outerIter = 0; outerIter < missions.length; ++outerIter) {
            if(this.missions[outerIter] != null && this.missions[outerIter].getItems() != null && this.missions[outerIter].getItems().length > 0) {
                for(int innerIter = 0; innerIter < this.missions[outerIter].getItems().length; ++innerIter) {
                    if(this.missions[outerIter].getItems()[innerIter] != null) {
                        this.missions[outerIter].getItems()[innerIter].setCurrent(0);
                    }
                }
            }
        }

    }

    /**
     * Stops at the first objective whose object id matches, so only one quest counts the items,
     * and that quest then refreshes its status.
     */
    public final void addItemCount(int itemId, int amount) {
        for(int missionIter = 0; missionIter < missions.length; ++missionIter) {
            if(this.missions[missionIter] != null && this.missions[missionIter].getItems() != null && this.missions[missionIter].getItems().length > 0) {
                for(int itemIter = 0; itemIter < this.missions[missionIter].getItems().length; ++itemIter) {
                    if(this.missions[missionIter].getItems()[itemIter] != null && this.missions[missionIter].getItems()[itemIter].getObjectId() == itemId) {
                        this.missions[missionIter].getItems()[itemIter].offsetCurrent(amount);
                        this.missions[missionIter].refreshStatus();
                        return;
                    }
                }
            }
        }

    }

    /**
     * Stops both message timers.
     */
    public final void onBattleStart() {
        this.newTimer.setRunning(false);
        this.doneTimer.setRunning(false);
    }

    /**
     * Returns null when no listed quest has the id getCurrentId gives, including its -1.
     */
    public final Quest getPending() {
        return this.findQuest(this.getCurrentId());
    }
}
