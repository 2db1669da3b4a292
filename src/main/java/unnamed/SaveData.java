/*
 * Keeps a game snapshot in two RMS record stores, "Store1" and "Store2", each holding one record
 * with ID 1. captureState copies the live actors, map flags, unit states, bag, missions and map
 * nodes into this object's fields, and save serialises those fields through writeRecord,
 * writeEntry and writeBody. loadSlot reads them back through readEntry and readBody, and
 * restoreState pushes them into new actors and panels. So captureState must run before save, and
 * loadSlot before restoreState, because each later step reads fields the earlier one fills. load
 * reads only the leading date string of each record, for the slot screen.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class SaveData {
    // 存档时间
    private Calendar calendar = null;
    /**
     * isSlotEmpty, save and loadSlot share this field; each opens it for the chosen slot and
     * closes it again.
     */
    private RecordStore store;
    // 存档记录的基本信息
    private String slot1Text = "无记录";
    /**
     * Both slot texts show the saved date string once load or loadSlot has read it, and the
     * placeholder before that.
     */
    private String slot2Text = "无记录";
    // 各玩家的存档条目
    private SaveEntry[] entries = null;
    // 每张地图的标志
    private static byte[] mapFlags = new byte[0];
    // 各地图单位的状态
    private int[][][] unitStates = null;
    // 三个列表，负责存档部分值
    private int[][] bagItems = null;
    /**
     * Pairs of (mission id, state); empty mission slots are stored as (-1, -1) so the array keeps
     * the panel's length.
     */
    private int[][] missionStates = null;
    /**
     * Pairs of (node index, node state). restoreState reads bagItems, missionStates and nodeStates
     * directly, so captureState or readBody must fill them first.
     */
    private int[][] nodeStates = null;
    // 玩家坐标副本
    private int[] playerPosition = { -1, -1, -1 };
    // 各玩家ID
    private int[] playerIds = { -1, -1, -1 };
    // 金钱与所选任务
    private int gold = 0;
    /**
     * Index of the selected mission in the mission panel, given back through setSelectedIndex.
     */
    private int selectedMissionIndex = 0;
    // 背包id集
    private int[] bagSlotIds = null;

    /**
     * 检查指定的存档槽位是否为空
     *
     * @param index
     *            槽位索引，0表示槽位1，1表示槽位2
     * @return 如果槽位为空返回true，否则返回false
     */
    public final boolean isSlotEmpty(int index) {
        // Opening with create=true makes an absent store exist, so a missing slot counts as empty
        // instead of raising RecordStoreNotFoundException.
        try {
            switch (index) {
            case 0:
                store = RecordStore.openRecordStore("Store1", true);
                // A new store has next record ID 1, so a value of 1 or less means record 1 was
                // never added.
                if (store.getNextRecordID() <= 1) {
                    store.closeRecordStore();
                    return true;
                }
                break;
            case 1:
                store = RecordStore.openRecordStore("Store2", true);
                if (store.getNextRecordID() <= 1) {
                    store.closeRecordStore();
                    return true;
                }
                break;
            default:
                break;
            }
            // Reached when the store holds record 1; the store is closed and the method returns
            // false.
            store.closeRecordStore();
        } catch (RecordStoreFullException rsfe) {
            rsfe.printStackTrace();
        } catch (RecordStoreNotFoundException rsnfe) {
            rsnfe.printStackTrace();
        } catch (RecordStoreException rse) {
            rse.printStackTrace();
        }
        // Record store errors also end here, so a failure reports the slot as not empty.
        return false;
    }

    /**
     * 获取指定槽位的存档文本描述
     *
     * @param slot
     *            槽位索引，0表示槽位1，1表示槽位2
     * @return 存档描述文本，如果槽位为空则返回"无记录"
     */
    public final String getSlotText(int slot) {
        // Indices other than 0 and 1 get the same placeholder text as an empty slot.
        switch (slot) {
        case 0:
            return slot1Text;
        case 1:
            return slot2Text;
        default:
            return "无记录";
        }
    }

    /**
     * 加载两个存档槽位的基本信息
     * 读取存档槽位的日期信息，用于显示存档选择界面
     */
    public final void load() {
        try {
            // Only the leading UTF date string of record 1 is read; the rest of the record is left
            // for loadSlot. This method uses a local store and leaves the field untouched.
            RecordStore store = RecordStore.openRecordStore("Store1", true);
            // 如果记录数大于1，说明槽位1有存档数据
            if (store.getNextRecordID() > 1) {
                byte[] data = store.getRecord(1);
                DataInputStream dis = new DataInputStream(
                        new ByteArrayInputStream(data));
                slot1Text = dis.readUTF();
                dis.close();
            }
            store.closeRecordStore();
            // The same local variable is reused for the second slot.
            store = RecordStore.openRecordStore("Store2", true);
            // 如果记录数大于1，说明槽位2有存档数据
            if (store.getNextRecordID() > 1) {
                byte[] data = store.getRecord(1);
                DataInputStream dis = new DataInputStream(
                        new ByteArrayInputStream(data));
                slot2Text = dis.readUTF();
                dis.close();
            }
            store.closeRecordStore();
        } catch (RecordStoreFullException rsfe) {
            // A failure while reading Store1 skips Store2 entirely, and slot2Text keeps its
            // previous value.
            rsfe.printStackTrace();
        } catch (RecordStoreNotFoundException rsnfe) {
            rsnfe.printStackTrace();
        } catch (RecordStoreException rse) {
            rse.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * 保存游戏数据到指定槽位
     *
     * @param slot
     *            保存槽位索引，0表示槽位1，1表示槽位2
     */
    public final void save(int slot) {
        try {
            if (slot == 0) {
                store = RecordStore.openRecordStore("Store1", true);
            } else {
                if (slot == 1) {
                    store = RecordStore.openRecordStore("Store2", true);
                }
            }
            // setRecord needs record 1 to exist, so a fresh store first gets a one-byte
            // placeholder, which receives ID 1; every later save overwrites that record in place.
            if (store.getNextRecordID() <= 1) {
                store.addRecord(new byte[1], 0, 1);
            }
            // The whole record is built in memory first so that it can be stored with a single
            // setRecord call.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            writeRecord(dos);
            byte[] data = baos.toByteArray();
            store.setRecord(1, data, 0, data.length);
            baos.close();
            dos.close();
            store.closeRecordStore();
        } catch (RecordStoreFullException rsfe) {
            rsfe.printStackTrace();
        } catch (RecordStoreNotFoundException rsnfe) {
            rsnfe.printStackTrace();
        } catch (RecordStoreException rse) {
            rse.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * 写入整条存档记录
     *
     * @param dos
     *            数据输出流
     * @throws IOException
     *             写入过程中的IO异常
     */
    private void writeRecord(DataOutputStream dos)
        throws IOException {
        // 获取系统时间
        calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        // 写入存档日期信息
        dos.writeUTF(calendar.get(Calendar.YEAR) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/"
                + calendar.get(Calendar.DAY_OF_MONTH));
        // 写入玩家ID信息
        for (int i = 0; i < playerIds.length; i++) {
            // Record layout: the UTF date, these three ids, one entry block for each non-null
            // entry, then the body from writeBody; loadSlot reads in the same order. The date's
            // month is Calendar.MONTH plus 1, so a field value of 0 is written as 1. An id of -1
            // marks an empty party position.
            dos.writeInt(playerIds[i]);
        }
        // 写入各玩家详细数据
        for (int i = 0; i < entries.length; i++) {
            // writeEntry writes nothing for a null entry. This lines up with loadSlot, which reads
            // no block where the id is -1, because captureState sets a null entry and a -1 id
            // together.
            writeEntry(entries[i], dos);
        }
        // 写入其他游戏数据
        writeBody(dos);
    }

    /**
     * 捕获当前游戏状态到存档对象中
     *
     * @param ps
     *            玩家Actor对象数组
     * @param map
     *            地图对象
     * @param backpack
     *            背包面板对象
     * @param missPanel
     *            任务面板对象
     * @param planeMap
     *            平面地图对象
     */
    public final void captureState(Actor[] ps, GameMap map,
                                  BackpackPanel backpack, MissionPanel missPanel,
                                  PlaneMap planeMap) {
        // 保存各玩家属性 体力，蓝量，攻击
        entries = new SaveEntry[ps.length];
        // ps.length must not be more than 3, the size of playerIds and of the array loadSlot builds.
        for (int i = 0; i < ps.length; i++) {
            // A fresh entry per position, so nothing from an earlier capture carries over; it
            // becomes null below when the actor is missing.
            entries[i] = new SaveEntry(this);
            if (ps != null && ps[i] != null && entries != null) {
                // Each counter gives both its current and its max value, and restoreState sets the
                // max before the current value.
                entries[i].hp = ps[i].hpCounter.getCurrent();
                entries[i].maxHp = ps[i].hpCounter.getMax();
                entries[i].mp = ps[i].mpCounter.getCurrent();
                entries[i].maxMp = ps[i].mpCounter.getMax();
                entries[i].attack = ps[i].attackCounter.getCurrent();
                entries[i].attackMax = ps[i].attackCounter.getMax();
                // 编号 经验 活动 等级
                entries[i].id = ps[i].id;
                entries[i].exp = ps[i].expCounter.getCurrent();
                entries[i].expMax = ps[i].expCounter.getMax();
                entries[i].active = ps[i].isVisible();
                entries[i].level = ps[i].levelCounter.getCurrent();
                // 力量与智力
                entries[i].strength = ps[i].strength;
                entries[i].intelligence = ps[i].intelligence;
                // 技能列表
                if (entries[i].skills != null) {
                    // skills starts as an empty array, never null, so this branch always runs and
                    // resizes it to one row of (skill id, level) per skill of the actor.
                    entries[i].skills = new int[ps[i].getSkillCount()][2];
                    for (int ii = 0; ii < entries[i].skills.length; ii++) {
                        entries[i].skills[ii][0] = ps[i].getSkill(ii).getSkillId();
                        entries[i].skills[ii][1] = ps[i].getSkill(ii).getLevel();
                    }
                }
                // 存档玩家装备
                if (entries[i].equipSlots != null) {
                    // Copies as many slots from getSlots as equipSlots holds, six by default.
                    for (int ix = 0; ix < entries[i].equipSlots.length; ix++) {
                        entries[i].equipSlots[ix] = ps[i].getSlots()[ix];
                    }
                }
                // 存档玩家ID
                this.playerIds[i] = ps[i].getId();
                // 主控玩家ID
                entries[i].leaderId = ps[i].getLeaderId();
            } else if (ps[i] == null) {
                // A missing actor leaves a null entry and id -1, so writeEntry skips it and
                // loadSlot reads no block for it.
                entries[i] = null;
                playerIds[i] = -1;
            }
        }
        // 地图标志获取
        if (ps != null && ps[0] != null && Actor.getMapFlags() != null) {
            // The flags are copied into a new array. mapFlags is static, so this copy is shared by
            // every SaveData object.
            mapFlags = new byte[Actor.getMapFlags().length];
            for (int i = 0; i < mapFlags.length; i++) {
                mapFlags[i] = Actor.getMapFlags()[i];
            }
        }
        // 单位状态复制
        if (ps != null && ps[0] != null && Actor.getUnitStates() != null) {
            // The inner sizes come from the first row and its first cell, and every row is read up
            // to those sizes; sizes 4, 3 and 2 copy 24 ints.
            unitStates = new int[Actor.getUnitStates().length][Actor.getUnitStates()[0].length][Actor.getUnitStates()[0][0].length];
            for (int i = 0; i < unitStates.length; i++) {
                for (int j = 0; j < unitStates[i].length; j++) {
                    for (int k = 0; k < unitStates[i][j].length; k++) {
                        unitStates[i][j][k] = Actor.getUnitStates()[i][j][k];
                    }
                }
            }
        }
        // 玩家位置格子复制
        if (ps[0] != null) {
            // Pixel coordinates become tile indices by dividing by 16: a mapY of 40 gives row 2
            // and a mapX of 15 gives column 0. The row is stored before the column.
            playerPosition[0] = map.getMapId();
            playerPosition[1] = ps[0].getMapY() / 16;
            playerPosition[2] = ps[0].getMapX() / 16;
        }
        // 背包 东西 数量
        if (backpack != null) {
            // One (item id, count) row per bag item; the money total is taken from the same panel.
            bagItems = new int[backpack.getItemCount()][2];
            for (int i = 0; i < bagItems.length; i++) {
                bagItems[i][0] = backpack.getItemAt(i).getItemId();
                bagItems[i][1] = backpack.getItemAt(i).getCount();
            }
            gold = backpack.getMoney();
        }
        // 任务
        if (missPanel != null && missPanel.getMissions() != null) {
            // Empty mission slots become (-1, -1), which restoreState skips by their id.
            missionStates = new int[missPanel.getMissions().length][2];
            for (int i = 0; i < missionStates.length; i++) {
                if (missPanel.getMissions()[i] != null) {
                    missionStates[i][0] = missPanel.getMissions()[i].getId();
                    missionStates[i][1] = missPanel.getMissions()[i].getState();
                } else {
                    missionStates[i][0] = -1;
                    missionStates[i][1] = -1;
                }
            }
            selectedMissionIndex = missPanel.getSelectedIndex();
        }
        // 地图节点状态
        if (planeMap != null && planeMap.getNodes() != null) {
            // Each row stores the node's index and column 5 of that node's data, and restoreState
            // hands both back to setNodeState.
            nodeStates = new int[planeMap.getNodes().length][2];
            for (int i = 0; i < nodeStates.length; i++) {
                nodeStates[i][0] = i;
                nodeStates[i][1] = planeMap.getNodes()[i][5];
            }
        }
        // 背包
        if (backpack != null && backpack.getSlots() != null) {
            bagSlotIds = new int[backpack.getSlots().length];
            // The loop starts at 1, so index 0 keeps the value 0 and is neither written nor
            // restored; empty slots become -1.
            for (int i = 1; i < bagSlotIds.length; i++) {
                if (backpack.getSlots()[i] != null) {
                    bagSlotIds[i] = backpack.getSlots()[i].getItemId();
                } else {
                    bagSlotIds[i] = -1;
                }
            }
        }
    }

    /**
     * 从存档加载到指定的游戏数据恢复
     *
     * @param ps
     *            玩家Actor对象数组
     * @param map
     *            GameMap对象
     * @param backpack
     *            背包面板对象
     * @param missPanel
     *            任务面板对象
     * @param planeMap
     *            平面图地对象
     * @param world
     *            游戏引擎对象
     */
    public final void restoreState(Actor[] ps, GameMap map,
                                   BackpackPanel backpack, MissionPanel missPanel,
                                   PlaneMap planeMap, GameEngine world) {
        // 负责地图标志读数据
        Actor.setMapFlags(mapFlags);
        // 主线载入
        for (int i = 0; i < ps.length; i++) {
            // 存档中不是没有玩家
            if (playerIds[i] != -1) {
                // 初始化 player 对象，注入存档
                ps[i] = new Actor(playerIds[i], world);
                // Positions whose saved id is -1 are skipped and keep what the caller passed in;
                // the others get a new Actor built from the id, then filled with the saved values.
                if (ps != null && ps[i] != null) {
                    ps[i].hpCounter.setMax(entries[i].maxHp);
                    ps[i].hpCounter.setCurrent(entries[i].hp); // hp
                    ps[i].mpCounter.setMax(entries[i].maxMp);
                    ps[i].mpCounter.setCurrent(entries[i].mp); // mp
                    ps[i].attackCounter.setMax(entries[i].attackMax);
                    ps[i].attackCounter.setCurrent(entries[i].attack); // 攻击力
                    ps[i].id = entries[i].id; // 编号
                    ps[i].expCounter.setMax(entries[i].expMax);
                    ps[i].expCounter.setCurrent(entries[i].exp); // 经验
                    ps[i].setVisible(entries[i].active); // 是否活动
                    // Only the current level is restored; the level counter's max keeps the value
                    // the new Actor gave it.
                    ps[i].levelCounter.setCurrent(entries[i].level);
                    ps[i].strength = entries[i].strength; // 力量与智力
                    ps[i].intelligence = entries[i].intelligence;
                    // 数组赋值给数组
                    if (entries[i].skills != null) {
                        // The actor's skills are cleared, then added again through queueAction
                        // with the saved (id, level) pairs in their saved order.
                        ps[i].clearSkills();
                        for (int ii = 0; ii < entries[i].skills.length; ii++) {
                            ps[i].queueAction(entries[i].skills[ii][0],
                                          entries[i].skills[ii][1]);
                        }
                    }
                    // 装备
                    if (entries[i].equipSlots != null) {
                        // The entry's own equipment array is passed to setSlots.
                        ps[i].setSlots(entries[i].equipSlots);
                    }
                } else if (entries[i] == null) {
                    ps[i] = null;
                }
            }
        }
        // 单位状态置入 (after the players: each new Actor clears the unit states)
        Actor.setUnitStates(unitStates);
        // 为活动的队员设置队长
        for (int i = 1; i < ps.length; i++) {
            // Position 0 never gets a leader. Each other visible player is linked to the player
            // whose id equals its saved leaderId, and if several match, the last one wins.
            if (ps[i] != null && ps[i].isVisible()) {
                for (int p = 0; p < ps.length; p++) {
                    if (ps[p] != null
                        && entries[i].leaderId == ps[p].getId()) {
                        ps[i].setLeader(ps[p]);
                    }
                }
            }
        }
        // 背包数据创建
        backpack.clearInventory();
        // The inventory is cleared first so that loading does not add to the items already held.
        for (int i = 0; i < bagItems.length; i++) {
            backpack.addItems(bagItems[i][0], bagItems[i][1]);
        }
        // Money is set to the saved value, not added.
        backpack.setMoney(gold);
        // 任务状态恢复
        for (int i = 0; i < missionStates.length; i++) {
            // Rows saved as (-1, -1) for empty mission slots are skipped; each other row becomes a
            // new Quest with its saved state.
            if (missionStates[i][0] != -1) {
                missPanel.accept(new Quest(missionStates[i][0]),
                                          missionStates[i][1]);
            }
        }
        missPanel.setSelectedIndex(selectedMissionIndex);
        // 地图节点状态
        for (int i = 0; i < nodeStates.length; i++) {
            // Each row carries its own node index, so every state goes back to the node it came
            // from.
            planeMap.setNodeState(nodeStates[i][0], nodeStates[i][1]);
        }
        // 主玩家
        ps[0].placeOnTile(map, -1, playerPosition[0], playerPosition[1], playerPosition[2]);
        // 恢复背包格子中的物品
        if (bagSlotIds != null && backpack != null) {
            // Index 0 and every id of 0 or below, including the -1 used for empty slots, are
            // skipped; each remaining id is added as a new BackpackItem through
            // addItemWithMessage.
            for (int i = 1; i < bagSlotIds.length; i++) {
                if (bagSlotIds[i] > 0) {
                    backpack.addItemWithMessage(new BackpackItem(bagSlotIds[i]));
                }
            }
        }
    }

    /**
     * 写入游戏主体数据
     *
     * @param dos
     *            数据输出流
     */
    private void writeBody(DataOutputStream dos) {
        // A null stream writes nothing. Otherwise the body keeps a fixed order that readBody
        // mirrors field by field, and each array is preceded by its length as an int.
        if (dos != null) {
            try {
                int i;
                // 地图标志
                dos.writeInt(mapFlags.length);
                // The flags are written one byte each after their int count.
                for (i = 0; i < mapFlags.length; i++) {
                    dos.writeByte(mapFlags[i]);
                }
                // 背包物品
                dos.writeInt(bagItems.length);
                for (i = 0; i < bagItems.length; i++) {
                    dos.writeInt(bagItems[i][0]);
                    dos.writeInt(bagItems[i][1]);
                }
                // 任务
                dos.writeInt(missionStates.length);
                for (i = 0; i < missionStates.length; i++) {
                    dos.writeInt(missionStates[i][0]);
                    dos.writeInt(missionStates[i][1]);
                }
                // 地图节点
                dos.writeInt(nodeStates.length);
                for (i = 0; i < nodeStates.length; i++) {
                    dos.writeInt(nodeStates[i][0]);
                    dos.writeInt(nodeStates[i][1]);
                }
                // 玩家位置
                for (i = 0; i < playerPosition.length; i++) {
                    // The three position ints carry no length prefix; readBody reads exactly
                    // playerPosition.length of them.
                    dos.writeInt(playerPosition[i]);
                }
                // 单位状态
                if (unitStates != null) {
                    // The dimensions come from the first row and its first cell, matching how
                    // captureState built the array.
                    dos.writeInt(unitStates.length);
                    dos.writeInt(unitStates[0].length);
                    dos.writeInt(unitStates[0][0].length);
                    for (i = 0; i < unitStates.length; i++) {
                        for (int j = 0; j < unitStates[i].length; j++) {
                            for (int h = 0; h < unitStates[i][j].length; h++) {
                                dos.writeInt(unitStates[i][j][h]);
                            }
                        }
                    }
                } else {
                    // empty unit states, which the reader reads back and restore leaves out
                    dos.writeInt(0);
                    dos.writeInt(0);
                    dos.writeInt(0);
                }
                // 金钱与所选任务
                dos.writeInt(gold);
                dos.writeInt(selectedMissionIndex);
                // 背包格子
                if (bagSlotIds != null) {
                    // Slot ids are written as shorts, so only their low 16 bits are kept. -1 comes
                    // back as -1 because readShort sign-extends, but an id of 40000 would read
                    // back as -25536. The count is the full array length, while the ids start at
                    // index 1.
                    dos.writeShort(bagSlotIds.length);
                    for (i = 1; i < bagSlotIds.length; i++) {
                        dos.writeShort(bagSlotIds[i]);
                    }
                }
            } catch (IOException ex) {
                // The exception is not passed on, so save still stores the bytes written before
                // the failure.
                System.out.println("其他数据写出出错" + ex);
                return;
            }
        }
    }

    /**
     * 写入单个玩家的存档条目
     *
     * @param entry
     *            存档条目对象
     * @param dos
     *            数据输出流
     */
    private static void writeEntry(SaveEntry entry, DataOutputStream dos) {
        // A null entry writes no bytes at all, not even a marker; the reader learns that it is
        // absent from the playerIds written earlier.
        if (entry == null || dos == null) {
            return;
        }
        // The field order must match readEntry exactly: hp, mp and attack with their maxima, then
        // id, exp, expMax, the active flag, level, strength, intelligence, the skill count with
        // its pairs, the equipment ints and leaderId.
        try {
            // 数据写入各属性值
            dos.writeInt(entry.hp);
            dos.writeInt(entry.maxHp);
            dos.writeInt(entry.mp);
            dos.writeInt(entry.maxMp);
            dos.writeInt(entry.attack);
            dos.writeInt(entry.attackMax);
            // 获取等级 经验记录
            dos.writeInt(entry.id);
            dos.writeInt(entry.exp);
            dos.writeInt(entry.expMax);
            dos.writeBoolean(entry.active);
            dos.writeInt(entry.level);
            dos.writeInt(entry.strength);
            dos.writeInt(entry.intelligence);
            // 技能数
            dos.writeInt(entry.skills.length);
            // 写入技能
            for (int idx = 0; idx < entry.skills.length; idx++) {
                dos.writeInt(entry.skills[idx][0]);
                dos.writeInt(entry.skills[idx][1]);
            }
            // 写入装备
            for (int idx = 0; idx < entry.equipSlots.length; idx++) {
                // No count is written for equipment; readEntry reads as many ints as its own
                // equipSlots array holds, six by default.
                dos.writeInt(entry.equipSlots[idx]);
            }
            dos.writeInt(entry.leaderId);
        } catch (IOException ex) {
            // Errors are printed and not passed on, so writeRecord goes on to the next entry.
            System.out.println("写入对象出错" + ex);
        }
    }

    /**
     * 从指定槽位加载游戏数据
     *
     * @param slot
     *            存档槽位索引，0表示槽位1，1表示槽位2
     */
    public final void loadSlot(int slot) {
        try {
            if (slot == 0) {
                store = RecordStore.openRecordStore("Store1", true);
            } else {
                if (slot == 1) {
                    store = RecordStore.openRecordStore("Store2", true);
                }
            }
            // getRecord(1) throws for a store without record 1, and the catches below print it;
            // the fields then keep their previous values because nothing has been assigned yet.
            byte[] data = store.getRecord(1);
            DataInputStream dis = new DataInputStream(
                    new ByteArrayInputStream(data));
            // 存档日期
            if (slot == 1) {
                slot2Text = dis.readUTF();
            } else {
                slot1Text = dis.readUTF();
            }
            // 读取玩家ID信息
            for (int i = 0; i < playerIds.length; i++) {
                playerIds[i] = dis.readInt();
            }
            // 初始化玩家对象
            this.entries = new SaveEntry[3];
            // Three fresh entries are made whatever the party size; entries at positions with id
            // -1 keep their defaults.
            this.entries[0] = new SaveEntry(this);
            this.entries[1] = new SaveEntry(this);
            this.entries[2] = new SaveEntry(this);
            // 读取各玩家详细数据
            for (int i = 0; i < this.entries.length; i++) {
                // Only positions with a saved id have an entry block in the stream, so this check
                // keeps the reads in step with writeRecord.
                if (playerIds[i] != -1) {
                    readEntry(entries[i], dis);
                }
            }
            // 读取其他游戏数据
            readBody(dis);
            dis.close();
        } catch (RecordStoreFullException rsfe) {
            rsfe.printStackTrace();
        } catch (RecordStoreNotFoundException rsnfe) {
            rsnfe.printStackTrace();
        } catch (RecordStoreException rse) {
            rse.printStackTrace();
        } catch (Exception e) {
            // Runtime exceptions, such as a negative array size read from the record, are caught
            // here as well, since readEntry and readBody catch only IOException.
            e.printStackTrace();
        } finally {
            // closed also when the slot is empty or a read fails
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException rse) {
                rse.printStackTrace();
            }
        }
    }

    /**
     * 读取游戏主体数据
     *
     * @param dis
     *            数据输入流
     */
    private void readBody(DataInputStream dis) {
        try {
            int i;
            // The map flags have their own catch, so a failure there is printed and reading goes
            // on with the bag items.
            try {
                // 地图标志
                mapFlags = new byte[dis.readInt()];
                for (i = 0; i < mapFlags.length; i++) {
                    mapFlags[i] = dis.readByte();
                }
            } catch (Exception ex) {
                System.out.println("读取出错优先捕获" + ex);
            }
            // 背包物品
            bagItems = new int[dis.readInt()][2];
            for (i = 0; i < bagItems.length; i++) {
                bagItems[i][0] = dis.readInt();
                bagItems[i][1] = dis.readInt();
            }
            // 任务
            this.missionStates = new int[dis.readInt()][2];
            for (i = 0; i < this.missionStates.length; i++) {
                this.missionStates[i][0] = dis.readInt();
                this.missionStates[i][1] = dis.readInt();
            }
            // 地图节点
            nodeStates = new int[dis.readInt()][2];
            for (i = 0; i < nodeStates.length; i++) {
                nodeStates[i][0] = dis.readInt();
                nodeStates[i][1] = dis.readInt();
            }
            // 存档坐标
            for (i = 0; i < playerPosition.length; i++) {
                playerPosition[i] = dis.readInt();
            }
            // 单位状态读取
            unitStates = new int[dis.readInt()][dis.readInt()][dis.readInt()];
            // Java evaluates the three readInt calls above from left to right, so they match the
            // order in which writeBody wrote the dimensions; 0, 0, 0 gives a zero-length array.
            for (i = 0; i < unitStates.length; i++) {
                for (int j = 0; j < unitStates[i].length; j++) {
                    for (int z = 0; z < unitStates[i][j].length; z++) {
                        unitStates[i][j][z] = dis.readInt();
                    }
                }
            }
            // 金钱与所选任务读取
            gold = dis.readInt();
            selectedMissionIndex = dis.readInt();
            // 背包id读
            bagSlotIds = new int[dis.readShort()];
            // Ids are read from index 1, as writeBody wrote them, so index 0 stays 0; readShort
            // sign-extends, so a written -1 comes back as -1.
            if (bagSlotIds != null) {
                for (i = 1; i < bagSlotIds.length; i++) {
                    bagSlotIds[i] = dis.readShort();
                }
            }
        } catch (IOException ex) {
            // 异常输出
            System.out.println("其他数据读入出错" + ex);
        }
    }

    /**
     * 读取单个玩家的存档条目
     *
     * @param entry
     *            存档条目对象
     * @param dis
     *            数据输入流
     */
    private static void readEntry(SaveEntry entry, DataInputStream dis) {
        // loadSlot never passes null here; positions without a player are skipped before the call.
        if (entry == null) {
            return;
        }
        try {
            // Fields are read in writeEntry's exact order. A stream that ends early stops at the
            // first missing value, and the fields after it keep their defaults.
            entry.hp = dis.readInt();
            entry.maxHp = dis.readInt();
            entry.mp = dis.readInt();
            entry.maxMp = dis.readInt();
            entry.attack = dis.readInt();
            entry.attackMax = dis.readInt();
            entry.id = dis.readInt();
            entry.exp = dis.readInt();
            entry.expMax = dis.readInt();
            entry.active = dis.readBoolean();
            entry.level = dis.readInt();
            entry.strength = dis.readInt();
            entry.intelligence = dis.readInt();
            // 读取技能
            entry.skills = new int[dis.readInt()][2];
            // The count read just before sizes the array, giving one (id, level) row per saved
            // skill.
            for (int i = 0; i < entry.skills.length; i++) {
                entry.skills[i][0] = dis.readInt();
                entry.skills[i][1] = dis.readInt();
            }
            // The equipment count is not in the record; this entry's array, six elements by
            // default, decides how many ints are read.
            for (int i = 0; i < entry.equipSlots.length; i++) {
                // 装备
                entry.equipSlots[i] = dis.readInt();
            }
            entry.leaderId = dis.readInt();
        } catch (IOException ex) {
            System.out.println("写入对象出错" + ex);
        }
    }

    /**
     * 单个玩家的存档条目
     */
    final class SaveEntry {
        // 体力，蓝量，攻击
        int hp;
        /**
         * Each counter is kept as a current value and its maximum, in the pairs hp/maxHp, mp/maxMp
         * and attack/attackMax.
         */
        int maxHp;
        int mp;
        int maxMp;
        int attack;
        int attackMax;
        // 编号 经验 活动 等级
        int id;
        int exp;
        int expMax;
        /**
         * Taken from the actor's visibility; restoreState sets visibility from it, and only
         * visible players other than the first get a leader.
         */
        boolean active;
        int level;
        // 力量与智力
        int strength;
        int intelligence;
        // 技能 (id, 等级)
        int[][] skills = new int[0][2];
        // 装备，与 Actor 的装备槽数相同
        int[] equipSlots = new int[6];
        // 主控玩家ID
        int leaderId;

        /**
         * @param owner
         *            所属的存档对象
         */
        SaveEntry(SaveData owner) {
        }
    }
}
