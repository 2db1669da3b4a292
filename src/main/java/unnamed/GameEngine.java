/*
 * Runs the game as a state machine: updateGame advances one frame of logic and pads it to 33 ms,
 * renderScene draws what the current state shows, and handleKey and handleKeyRelease route press
 * and release events to the objects that state uses. The integer state picks the stage, and
 * subState picks the variant of a scripted sequence. Story progress comes from matching finished
 * dialog ids, the last battle's enemy group and the leader's position against quests held by the
 * mission panel. The static helpers at the end build the game objects while raising the progress
 * counter that the loading screen waits on.
 */
package unnamed;

import GardaVex.MyMidlet;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏世界主类 - 控制游戏流程/状态/渲染
 *
 * 状态机: state 控制当前游戏阶段(标题/加载/地图探索/菜单/战斗等)
 */
public final class GameEngine {

    /** 屏幕尺寸(逻辑宽高) */
    public int screenWidth = 0;
    public int screenHeight = 0;

    /** 加载计数 */
    private int loadTick = 0;
    private int loadStep = 0;

    /** 游戏 MIDlet 引用 */
    public MyMidlet midlet = null;

    /** 帧计数器 */
    public int frameCounter = 0;

    /** 本帧开始时间, 用于把每帧补齐到 33ms */
    private long lastFrameTime;

    /** 游戏主状态 */
    private int state = -1;

    /** 加载进度条图片 */
    private Image loadBarImage = null;

    /** 加载背景图片 */
    private Image loadBgImage = null;

    /**
     * Created in loadResources and set to null by releaseResources. It holds the message box, the
     * NPC menu, the selected party slot and the quest markers. Most map, menu and sequence code
     * calls it without a null check, so loadResources must have run before any of those states.
     */
    public HudScreen hud = null;

    /** 子状态(state=130 时决定绘制与结束处理) */
    private int subState = -1;

    /** 标题画面 */
    private MainMenu titleMenu = null;

    /**
     * Painted in state 110, which loading enters when started is false. In that state the right
     * soft key release calls skip on it.
     */
    public IntroScreen introScreen = null;

    /** 面板数组: 0=背包, 1=地图, 2=装备, 3=任务, 4=技能 */
    public NumericScreen[] panels = null;

    /** 角色数组: 0=主角, 1/2=同行角色 */
    public Actor[] actors = null;

    /** 世界地图 */
    public GameMap world = null;

    /** 左软键小菜单 */
    private FrameStrip leftMenu = null;

    /** 右软键小菜单 */
    public FrameStrip rightMenu = null;

    /** 右菜单选项 → 状态映射表 */
    private int[] stateTable = null;

    /**
     * Rebuilt by the loading state with a default enemy array {10000} whenever loading ends for a
     * target other than battle. After a real battle, its won flag, enemy group and reward count
     * are read on the next map frame to settle rewards and quests. Because of this, nothing should
     * replace it between the end of a battle and that frame.
     */
    public BattleScreen battleScreen = null;

    /** NPC 对话 */
    private TalkDialog talkDialog = null;

    /**
     * Created in initPanels. moveBagUp and moveBagDown call it directly, so initPanels must have
     * run before any state 40 direction key is handled.
     */
    private ShopScreen shopScreen = null;

    /**
     * Built in loadResources. It is painted on every state 130 frame, and updateGame polls its
     * finished flag in that state.
     */
    private SlidePanel slidePanel = null;

    /**
     * The route map shown in state 60. Besides painting, it records visited maps, and renderScene
     * asks it whether the current map is unvisited to decide on a marker.
     */
    public PlaneMap planeMap = null;

    /**
     * Created in loadResources. When started is true, loadSaveIfStarted restores actors, world,
     * bag, missions and route map from it. handleKey calls load when the save option of a type 3
     * NPC is chosen.
     */
    public SaveData saveData = null;

    /**
     * Decides where loading ends: true enters the map (state 30) and false the intro (state 110).
     * It also gates restoring from saveData. releaseResources resets it to false.
     */
    public boolean started = false;

    /**
     * Created once in loadResources and kept by releaseResources. play takes a track and the
     * musicOn switch: track 0 is used on load and after battles on maps whose dungeonIndex is -1,
     * and track 1 when an encounter starts.
     */
    public MusicPlayer musicPlayer = null;

    /**
     * Opened instead of the shop for NPC kinds 2 and 39. Direction keys and digits in state 40
     * reach it, and the right soft key in state 40 always closes it.
     */
    private RewardPanel rewardPanel = null;

    /** 加载进度(1~30) */
    public static int progress = 1;

    /** 加载完成后要进入的状态 */
    private int pendingState = -1;

    /**
     * The only sub-object the constructor creates. It is painted while the state is still 0.
     */
    public SplashScreen splashScreen = null;

    /** 音乐开关 */
    public boolean musicOn = false;

    /** 敌人编号缓冲(buildEnemyGroup 复用) */
    private static int[] pendingIds = new int[4];

    /** 剧情滚动文本 */
    private ScrollText storyText = null;

    /** 战斗结束后待处理结果 */
    private boolean battleResultPending = false;

    /** 下一帧需要重绘地图 */
    private boolean needsRedraw = false;

    /**
     * An extra Npc with id 100 that paintWorld draws over the map. Quest 21's completion places
     * one at (128, 176), and quest 11's area trigger places one at (200, 80). Because updateGame
     * only recreates the quest 11 one while this field is null, completing quest 11 sets it back
     * to null.
     */
    public Npc specialEffect = null;

    /** 剧情图片 */
    private Image storyImage = null;

    /** 自动移动方向(-1=无) */
    private int autoMoveDirection = -1;

    /** 小菜单背景图 */
    private Image menuImage = null;

    /** 加载线程已完成 */
    private boolean sceneReady = false;

    /**
     * An optional overlay screen, which closeStory sets to a CreditsScreen once quest 30 is in
     * state 2. It is updated before the state switch on every frame and receives every key release
     * before normal handling. renderScene paints it only in state 130 with subState 9.
     */
    private Screen subScreen = null;

    /**
     * Only splash painting is valid right after construction. Everything else stays null until
     * loadResources and the loader build it, and state starts at 0 so renderScene shows the splash
     * screen.
     */
    public GameEngine(int width, int height, MyMidlet midlet) {
        // 逻辑画布固定为 320×240
        screenWidth = 320;
        screenHeight = 240;
        this.midlet = midlet;
        splashScreen = new SplashScreen(this);
        state = 0;
    }

    /** 关闭所有面板后打开指定面板 */
    private void showPanel(int idx) {
        // hidePanels runs first so that at most one of the five panels is left active by this
        // call. idx must index a non-null panel.
        hidePanels();
        panels[idx].setActive(true);
    }

    /** 关闭所有面板 */
    private void hidePanels() {
        // Closes the five panels plus the reward panel and the shop. The small menus and the NPC
        // dialog are not touched here, so callers that leave a menu close those separately.
        for (int i = 0; i < panels.length; i++) {
            if (panels[i] != null) {
                panels[i].setActive(false);
            }
        }
        if (rewardPanel != null) {
            rewardPanel.setActive(false);
        }
        if (shopScreen != null) {
            shopScreen.setActive(false);
        }
    }

    /** 按键处理 */
    public final void handleKey(int key) {
        // Handles key presses. Soft keys are -6 and -7, fire is -5, and the arrows are -1 to -4.
        // Each arrow or fire also has an upper and lower case letter alias: S/s fire, D/d right,
        // A/a left, X/x down, W/w up. Digits 0 to 9 each also have a letter pair. Inside each key
        // group, the current state decides which object gets the key. Direction presses start
        // movement here, and the matching stop comes from handleKeyRelease.
        switch (key) {
            // Right soft press. On the title it moves the title menu, on the map or in menus it
            // closes the NPC dialog, and on the route map it goes back to the map. In battle it is
            // passed on as byte -7. In states 70 and 125 the HUD gets onRight.
            case -7:
                switch (state) {
                    case 10:
                        titleMenu.onRight();
                        return;
                    case 30:
                    case 40:
                        hideTalkDialog();
                        return;
                    case 60:
                        if (planeMap.isActive()) {
                            state = 30;
                            planeMap.setActive(false);
                        }
                        return;
                    case 70:
                        hud.onRight();
                        return;
                    case 80:
                        battleScreen.handleKey((byte) -7, hud, world);
                        return;
                    case 125:
                        hud.onRight();
                        return;
                    default:
                        return;
                }
            case -6:
                // Left soft press only closes the dialog or moves the HUD in states 70 and 125.
                // Opening the left menu from the map happens on release in handleKeyRelease, not
                // here.
                switch (state) {
                    case 10:
                        return;
                    case 30:
                    case 40:
                        hideTalkDialog();
                        return;
                    case 70:
                        hud.onLeftSoft();
                        return;
                    case 125:
                        hud.onLeft();
                        return;
                    default:
                        return;
                }
            case -5:
            case 83:
            case 115:
                switch (state) {
                    // Fire on the map runs these steps in order: advance the dialog and the HUD,
                    // check the two event spots 69 and 70, handle a nearby NPC, check the teleport
                    // spots, and finally ask the leader to leave through requestExit unless the
                    // NPC menu is showing. The teleport checks are separate from the event and NPC
                    // chain, so one press can act on both.
                    case 30: {
                        if (talkDialog != null) {
                            talkDialog.update();
                        }
                        hud.update();
                        // Event 69 uses the bag's item 659 for the selected party member, but only
                        // after flag 42 has been set. Otherwise a message is shown instead.
                        // activateSprites then replays the appear effect on the visible actors.
                        if (world.isAtEvent(69)) {
                            if (Actor.isFlagSet(42)) {
                                actors[hud.getSelectedSlot()].useItem(panels[0].getItem(659), world);
                                activateSprites();
                            } else {
                                hud.showMessage("\u8bbe\u5907\u6574\u4fee\uff0c\u8bf7\u7a0d\u540e\u518d\u6765");
                            }
                        } else if (world.isAtEvent(70)) {
                            actors[hud.getSelectedSlot()].useItem(panels[0].getItem(652), world);
                            activateSprites();
                        } else if (world.nextToNpc) {
                            if (hud.isNpcMenuVisible()) {
                                // Menu index 0 talks, index 1 runs the NPC's service chosen by NPC
                                // type, and index 2 only closes the menu. After the switch the
                                // menu is hidden in every case, so the hide in case 2 repeats
                                // that.
                                switch (hud.getNpcMenuIndex()) {
                                    case 0:
                                        handleInteraction();
                                        break;
                                    case 1:
                                        switch (world.getNpcType()) {
                                            // Service type 0 enters state 40. NPC kinds 2 and 39
                                            // open the reward panel for that NPC. Any other kind
                                            // opens the shop stocked from the NPC's item ids, with
                                            // the bag beside it in mode 20 and the shop holding
                                            // focus. State 40 then routes later keys to both.
                                            case 0: {
                                                // 商店
                                                Npc npc = world.nearbyNpc;
                                                state = 40;
                                                if (npc.getKind() != 2 && npc.getKind() != 39) {
                                                    shopScreen.setActive(true);
                                                    if (npc != null) {
                                                        shopScreen.setItemIds(npc.getShopItemIds());
                                                    }
                                                    panels[0].setActive(true);
                                                    shopScreen.setFocus(true);
                                                    ((BackpackPanel) panels[0]).setMode(20);
                                                } else {
                                                    rewardPanel.setActive(true);
                                                    rewardPanel.setNpc(npc);
                                                }
                                                hideTalkDialog();
                                                break;
                                            }
                                            // Service type 1 preselects the current map on the
                                            // route map. State 60 is entered and the map marked
                                            // visited only if the route map was closed, so a
                                            // repeated press does not reset it.
                                            case 1: {
                                                hideTalkDialog();
                                                planeMap.selectNode(world.getMapId());
                                                int mapId = world.getMapId();
                                                if (!planeMap.isActive()) {
                                                    planeMap.setActive(true);
                                                    planeMap.markVisited(mapId);
                                                    state = 60;
                                                }
                                                break;
                                            }
                                            // Service type 3 opens the save slots screen in state
                                            // 125 with HUD panel state 0 and loads the save data
                                            // for it.
                                            case 3:
                                                state = 125;
                                                hud.setPanelState(0);
                                                saveData.load();
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 2:
                                        hud.setNpcMenuVisible(false);
                                        break;
                                    default:
                                        break;
                                }
                                hud.setNpcMenuVisible(false);
                            } else if (!hud.isNpcMenuVisible() && !talkDialog.isActive()) {
                                switch (world.getNpcType()) {
                                    case 0:
                                    case 3:
                                        hud.setNpcMenuVisible(true);
                                        break;
                                    case 1:
                                        planeMap.selectNode(world.getMapId());
                                        hud.setNpcMenuVisible(true);
                                        break;
                                    default:
                                        handleInteraction();
                                        break;
                                }
                            } else {
                                handleInteraction();
                            }
                        }
                        // 传送点
                        if (world.isNearEvent(35)) {
                            if (Actor.isFlagSet(29)) {
                                actors[hud.getSelectedSlot()].useItem(panels[0].getItem(654), world);
                            } else {
                                hud.showMessage("\u4f20\u9001\u672a\u5f00\u542f\u3002");
                            }
                        } else if (world.isNearEvent(36)) {
                            if (Actor.isFlagSet(32)) {
                                actors[hud.getSelectedSlot()].useItem(panels[0].getItem(660), world);
                            } else {
                                hud.showMessage("\u4f20\u9001\u672a\u5f00\u542f\u3002");
                            }
                        } else if (world.isNearEvent(37)) {
                            actors[hud.getSelectedSlot()].useItem(panels[0].getItem(661), world);
                        }
                        // requestExit is skipped while the NPC menu is showing, so confirming a
                        // menu entry does not also act on an exit.
                        if (!hud.isNpcMenuVisible()) {
                            actors[0].requestExit();
                        }
                        return;
                    }
                    // Fire in state 40 confirms on whichever panels are open, in this order: map
                    // panel toggle, shop purchase, equipment and bag updates, then selling or
                    // using the selected bag item, then returning unequipped items, and last the
                    // small menus.
                    case 40: {
                        // The map panel closes on fire. Leaving it returns to the map state.
                        if (panels[1].isActive()) {
                            panels[1].toggleActive();
                            if (!panels[1].isActive()) {
                                state = 30;
                            }
                        }
                        if (shopScreen != null) {
                            shopScreen.update();
                        }
                        // 商店购买
                        Item shopItem;
                        // A purchase needs an active, focused shop with a selected item. Money is
                        // checked against price times quantity before addItems is tried, and it is
                        // spent only if addItems succeeds. For example, price 50 and quantity 3
                        // needs at least 150 gold, and 150 is taken only when the items fit.
                        if (shopScreen != null && shopScreen.isActive() && shopScreen.hasFocus()
                                && (shopItem = shopScreen.getSelectedItem()) != null) {
                            int quantity = shopScreen.getQuantity();
                            int itemId = shopItem.getItemId();
                            if (((BackpackPanel) panels[0]).getMoney() >= shopItem.getPrice() * quantity
                                    && ((BackpackPanel) panels[0]).addItems(itemId, quantity)) {
                                ((BackpackPanel) panels[0]).spendMoney(shopItem.getPrice() * quantity);
                            }
                        }
                        panels[2].update();
                        panels[0].update();
                        // The selected item is read after panels[0].update, so it reflects the
                        // cursor after this press.
                        Item selected = ((BackpackPanel) panels[0]).getSelectedItem();
                        if (panels[0].isActive() && ((BackpackPanel) panels[0]).hasFocus()) {
                            // While the shop is open, a focused bag sells instead of using. Locked
                            // items are refused. addSalePrice runs before removeSelected, while
                            // the item is still selected.
                            if (shopScreen != null && shopScreen.isActive()) {
                                // 出售
                                if (selected != null && !selected.isLocked()) {
                                    ((BackpackPanel) panels[0]).addSalePrice();
                                    ((BackpackPanel) panels[0]).removeSelected();
                                }
                            } else if (selected != null) {
                                // The item type picks the action: 0 equips, 1 to 3 are used in
                                // place with a few special ids, and 4 is used and also closes the
                                // bag back to the map.
                                switch (selected.getType()) {
                                    // equip returns the item that it replaced. When there is one,
                                    // it goes back into the bag through accept with the current
                                    // key, and the selected item is not removed here. Otherwise
                                    // the selected item is removed from the bag.
                                    case 0: {
                                        Item previous = ((RoleAttributeView) panels[2]).equip(selected);
                                        if (previous != null) {
                                            panels[0].accept(previous, ((BackpackPanel) panels[0]).getCurrentKey());
                                            break;
                                        }
                                        ((BackpackPanel) panels[0]).removeSelected();
                                        break;
                                    }
                                    case 1:
                                    case 2:
                                    case 3: {
                                        // Item 308 acts only on map 18 next to an NPC. If the bag
                                        // has room it gives item 321, otherwise it opens the bag.
                                        // In both cases hideSelectedUnit(false) is called.
                                        // Elsewhere selecting it does nothing.
                                        if (selected.getItemId() == 308) {
                                            if (world.getMapId() == 18 && world.nextToNpc) {
                                                if (!((BackpackPanel) panels[0]).isFull()) {
                                                    ((BackpackPanel) panels[0]).giveItem(321);
                                                } else {
                                                    openBag();
                                                }
                                                world.hideSelectedUnit(false);
                                            }
                                            break;
                                        }
                                        // Items 312 to 315 are not used one at a time. Selecting
                                        // any of them, with all four in the bag, uses up one of
                                        // each and gives item 316.
                                        if (selected.getItemId() != 312 && selected.getItemId() != 313 && selected.getItemId() != 314
                                                && selected.getItemId() != 315) {
                                            // Other consumables leave the bag only when useItem
                                            // reports success for the selected member.
                                            if (actors[hud.getSelectedSlot()].useItem(selected, world)) {
                                                ((BackpackPanel) panels[0]).removeSelected();
                                            }
                                            break;
                                        }
                                        // 四种颗粒合成
                                        if (((BackpackPanel) panels[0]).getCountById(312) > 0 && ((BackpackPanel) panels[0]).getCountById(313) > 0
                                                && ((BackpackPanel) panels[0]).getCountById(314) > 0 && ((BackpackPanel) panels[0]).getCountById(315) > 0) {
                                            ((BackpackPanel) panels[0]).removeItems(312, 1);
                                            ((BackpackPanel) panels[0]).removeItems(313, 1);
                                            ((BackpackPanel) panels[0]).removeItems(314, 1);
                                            ((BackpackPanel) panels[0]).removeItems(315, 1);
                                            ((BackpackPanel) panels[0]).giveItem(316);
                                        }
                                        break;
                                    }
                                    // Type 4 items return straight to the map after a successful
                                    // use. A failed use keeps the bag open.
                                    case 4:
                                        if (actors[hud.getSelectedSlot()].useItem(selected, world)) {
                                            ((BackpackPanel) panels[0]).removeSelected();
                                            panels[0].setActive(false);
                                            state = 30;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                // Quest 1 moves to state 2 once it is held and the equipment view
                                // reports hasItem(2). advanceQuest with -1 sets the state without
                                // handing out an item.
                                if (((MissionPanel) panels[3]).findQuest(1) != null) {
                                    if (((RoleAttributeView) panels[2]).hasItem(2)) {
                                        advanceQuest(-1, 1);
                                    }
                                }
                                // Quest item counts are refreshed after every use, so the quest
                                // panel matches the bag.
                                syncQuestItems();
                            }
                        }
                        // Items unequipped in the equipment view are popped and put back in the
                        // bag on each fire press while the view is open.
                        if (panels[2].isActive()) {
                            ((BackpackPanel) panels[0]).giveItem(((RoleAttributeView) panels[2]).popUnequipped());
                        }
                        // The menus are applied last, so a menu choice confirmed with fire takes
                        // effect after the panels above have used the key.
                        applyLeftMenuChoice();
                        applyRightMenuChoice();
                        if (rewardPanel != null) {
                            rewardPanel.update();
                        }
                        return;
                    }
                    case 60:
                        planeMap.update();
                        return;
                    case 80:
                        battleScreen.handleKey((byte) -5, hud, world);
                        return;
                    case 125:
                        hud.update();
                        return;
                    // In a scripted sequence, fire first advances the dialog and then lets
                    // handleDialogEnd act on whichever dialog has just ended.
                    case 130:
                        if (talkDialog != null) {
                            talkDialog.update();
                        }
                        handleDialogEnd();
                        return;
                    default:
                        return;
                }
            case -4:
            case 68:
            case 100:
                switch (state) {
                    // On the map the leader moves only while no NPC menu is open. The dialog and
                    // HUD still get the key for their own cursors. handleKeyRelease stops the
                    // movement.
                    case 30:
                        if (!hud.isNpcMenuVisible()) {
                            actors[0].moveRight();
                        }
                        if (talkDialog != null) {
                            talkDialog.onRight();
                        }
                        hud.onRight();
                        return;
                    // In state 40 every panel that may be open gets the key, along with the battle
                    // screen. Opening the skill panel points the battle screen at the selected
                    // member with phase 1.
                    case 40:
                        panels[0].onRight();
                        if (panels[3] != null) {
                            panels[3].onRight();
                        }
                        panels[2].onRight();
                        if (shopScreen != null) {
                            shopScreen.onRight();
                        }
                        battleScreen.handleKey((byte) -4, hud, world);
                        rewardPanel.onRight();
                        return;
                    case 60:
                        planeMap.onRight();
                        return;
                    case 80:
                        battleScreen.handleKey((byte) -4, hud, world);
                        return;
                    default:
                        return;
                }
            case -3:
            case 65:
            case 97:
                switch (state) {
                    case 30:
                        if (!hud.isNpcMenuVisible()) {
                            actors[0].moveLeft();
                        }
                        if (talkDialog != null) {
                            talkDialog.onLeft();
                        }
                        hud.onLeft();
                        return;
                    case 40:
                        panels[0].onLeft();
                        if (panels[3] != null) {
                            panels[3].onLeft();
                        }
                        panels[2].onLeft();
                        if (shopScreen != null) {
                            shopScreen.onLeft();
                        }
                        battleScreen.handleKey((byte) -3, hud, world);
                        rewardPanel.onLeft();
                        return;
                    case 60:
                        planeMap.onLeft();
                        return;
                    case 80:
                        battleScreen.handleKey((byte) -3, hud, world);
                        return;
                    case 130:
                        panels[0].onLeft();
                        if (panels[3] != null) {
                            panels[3].onLeft();
                        }
                        panels[2].onLeft();
                        return;
                    default:
                        return;
                }
            case -2:
            case 88:
            case 120:
                switch (state) {
                    case 30:
                        if (!hud.isNpcMenuVisible()) {
                            actors[0].moveDown();
                        }
                        if (talkDialog != null) {
                            talkDialog.onDown();
                        }
                        hud.onDown();
                        return;
                    // Down in state 40 goes to the quest panel, to the bag when it stands alone,
                    // and to the equipment and bag focus pair. With the shop open, moving down
                    // past the shop hands focus to the bag at cursor 0. The small menus, battle
                    // screen and reward panel also get the key.
                    case 40:
                        if (panels[3] != null) {
                            panels[3].onDown();
                        }
                        moveBagDown();
                        moveEquipDown();
                        // The shop and bag share one cursor path. The shop handles the key while
                        // it has focus, and the bag handles it once focus has moved to it.
                        if (shopScreen != null && shopScreen.isActive()) {
                            if (shopScreen.hasFocus()) {
                                shopScreen.onDown();
                                if (!shopScreen.hasFocus()) {
                                    ((BackpackPanel) panels[0]).setFocus(true);
                                    ((BackpackPanel) panels[0]).setCursor(0);
                                }
                            } else if (((BackpackPanel) panels[0]).hasFocus()) {
                                panels[0].onDown();
                            }
                        }
                        leftMenu.onDown();
                        rightMenu.onDown();
                        battleScreen.handleKey((byte) -2, hud, world);
                        rewardPanel.onDown();
                        return;
                    case 60:
                        planeMap.onDown();
                        return;
                    case 80:
                        battleScreen.handleKey((byte) -2, hud, world);
                        return;
                    case 125:
                        hud.onDown();
                        return;
                    case 130:
                        leftMenu.onDown();
                        if (panels[3] != null) {
                            panels[3].onDown();
                        }
                        moveBagDown();
                        moveEquipDown();
                        return;
                    default:
                        return;
                }
            case -1:
            case 87:
            case 119:
                switch (state) {
                    case 30:
                        if (!hud.isNpcMenuVisible()) {
                            actors[0].moveUp();
                        }
                        if (talkDialog != null) {
                            talkDialog.onUp();
                        }
                        hud.onUp();
                        return;
                    // Up mirrors the down case. Moving up past the top of the bag hands focus back
                    // to the shop with the shop cursor at 19.
                    case 40:
                        if (panels[3] != null) {
                            panels[3].onUp();
                        }
                        moveBagUp();
                        moveEquipUp();
                        if (shopScreen != null && shopScreen.isActive()) {
                            if (shopScreen.hasFocus()) {
                                shopScreen.onUp();
                            }
                            // This check runs after the shop's own move, so a focus change made
                            // there is seen on the same press.
                            if (((BackpackPanel) panels[0]).hasFocus()) {
                                panels[0].onUp();
                                if (!((BackpackPanel) panels[0]).hasFocus()) {
                                    shopScreen.setFocus(true);
                                    shopScreen.setCursor(19);
                                }
                            }
                        }
                        leftMenu.onUp();
                        rightMenu.onUp();
                        battleScreen.handleKey((byte) -1, hud, world);
                        rewardPanel.onUp();
                        return;
                    case 60:
                        planeMap.onUp();
                        return;
                    case 80:
                        battleScreen.handleKey((byte) -1, hud, world);
                        return;
                    case 125:
                        hud.onUp();
                        return;
                    case 130:
                        leftMenu.onUp();
                        moveBagUp();
                        moveEquipUp();
                        return;
                    default:
                        return;
                }
            // 数字快捷键 0~9
            case Canvas.KEY_NUM0:
            case 77:
            case 109:
                // Digits matter only in state 40. There the bag, the shop and the reward panel
                // each receive the same digit.
                if (state == 40) {
                    ((BackpackPanel) panels[0]).enterDigit(0);
                    if (shopScreen != null) {
                        shopScreen.enterDigit(0);
                    }
                    if (rewardPanel != null) {
                        rewardPanel.enterDigit(0);
                    }
                }
                return;
            case Canvas.KEY_NUM1:
            case 82:
            case 114:
                if (state == 40) {
                    ((BackpackPanel) panels[0]).enterDigit(1);
                    if (shopScreen != null) {
                        shopScreen.enterDigit(1);
                    }
                    if (rewardPanel != null) {
                        rewardPanel.enterDigit(1);
                    }
                }
                return;
            case Canvas.KEY_NUM2:
            case 84:
            case 116:
                if (state == 40) {
                    ((BackpackPanel) panels[0]).enterDigit(2);
                    if (shopScreen != null) {
                        shopScreen.enterDigit(2);
                    }
                    if (rewardPanel != null) {
                        rewardPanel.enterDigit(2);
                    }
                }
                return;
            case Canvas.KEY_NUM3:
            case 89:
            case 121:
                switch (state) {
                    // Key 3 or Y switches the HUD member on the map. In the menu state it does so only
                    // while the bag and equipment panels are idle.
                    case 30:
                        selectNextMember();
                        return;
                    // In state 40, key 3 both tries to switch the member and is typed as digit 3
                    // into the panels.
                    case 40:
                        selectNextMember();
                        ((BackpackPanel) panels[0]).enterDigit(3);
                        if (shopScreen != null) {
                            shopScreen.enterDigit(3);
                        }
                        if (rewardPanel != null) {
                            rewardPanel.enterDigit(3);
                        }
                        return;
                    default:
                        return;
                }
            case Canvas.KEY_NUM4:
            case 70:
            case 102:
                if (state == 40) {
                    ((BackpackPanel) panels[0]).enterDigit(4);
                    if (shopScreen != null) {
                        shopScreen.enterDigit(4);
                    }
                    if (rewardPanel != null) {
                        rewardPanel.enterDigit(4);
                    }
                }
                return;
            case Canvas.KEY_NUM5:
            case 71:
            case 103:
                switch (state) {
                    // On the map, key 5 or G only advances the NPC dialog. It never triggers the
                    // rest of the fire behaviour.
                    case 30:
                        if (talkDialog != null) {
                            talkDialog.update();
                        }
                        return;
                    case 40:
                        ((BackpackPanel) panels[0]).enterDigit(5);
                        if (shopScreen != null) {
                            shopScreen.enterDigit(5);
                        }
                        if (rewardPanel != null) {
                            rewardPanel.enterDigit(5);
                        }
                        return;
                    default:
                        return;
                }
            case Canvas.KEY_NUM6:
            case 72:
            case 104:
                if (state == 40) {
                    ((BackpackPanel) panels[0]).enterDigit(6);
                    if (shopScreen != null) {
                        shopScreen.enterDigit(6);
                    }
                    if (rewardPanel != null) {
                        rewardPanel.enterDigit(6);
                    }
                }
                return;
            case Canvas.KEY_NUM7:
            case 86:
            case 118:
                if (state == 40) {
                    ((BackpackPanel) panels[0]).enterDigit(7);
                    if (shopScreen != null) {
                        shopScreen.enterDigit(7);
                    }
                    if (rewardPanel != null) {
                        rewardPanel.enterDigit(7);
                    }
                }
                return;
            case Canvas.KEY_NUM8:
            case 66:
            case 98:
                if (state == 40) {
                    ((BackpackPanel) panels[0]).enterDigit(8);
                    if (shopScreen != null) {
                        shopScreen.enterDigit(8);
                    }
                    if (rewardPanel != null) {
                        rewardPanel.enterDigit(8);
                    }
                }
                return;
            case Canvas.KEY_NUM9:
            case 78:
            case 110:
                if (state == 40) {
                    ((BackpackPanel) panels[0]).enterDigit(9);
                    if (shopScreen != null) {
                        shopScreen.enterDigit(9);
                    }
                    if (rewardPanel != null) {
                        rewardPanel.enterDigit(9);
                    }
                }
                return;
            default:
                return;
        }
    }

    /**
     * Shared by key 3/Y on press and O on release. It does nothing outside states 30 and 40, so
     * the member cannot change during battle or sequences.
     */
    private void selectNextMember() {
        if (state == 30) {
            hud.selectNextSlot();
            return;
        }
        if (state == 40) {
            if (panels[0].isActive()) {
                // In state 40 the HUD switches member only when the bag is idle and the equipment view
                // is not busy, or when the bag is closed and the view is not busy.
                if (((BackpackPanel) panels[0]).isIdle() && !((RoleAttributeView) panels[2]).isBusy()) {
                    hud.selectNextSlot();
                    return;
                }
            } else if (!((RoleAttributeView) panels[2]).isBusy()) {
                hud.selectNextSlot();
            }
        }
    }

    /** 开关地图面板 */
    private void toggleMapPanel() {
        // Opens only from the map state, closing the other panels and entering state 40. When it
        // is already open, the toggle closes it and returns to state 30.
        if (!panels[1].isActive() && state == 30) {
            hidePanels();
            state = 40;
            panels[1].setActive(true);
            return;
        }
        if (panels[1].isActive()) {
            panels[1].setActive(false);
            state = 30;
        }
    }

    /** 关闭 NPC 对话 */
    private void hideTalkDialog() {
        // Tolerates a missing dialog, which matters before initTalkDialog has run and after
        // releaseResources.
        if (talkDialog != null) {
            talkDialog.setActive(false);
        }
    }

    /**
     * The value picks the state 130 variant used by renderScene and handleDialogEnd: 2 a dialog
     * over the world, 8 a story screen, 9 the sub screen, 10 a HUD message.
     */
    public final void setSubState(int subStateValue) {
        subState = subStateValue;
    }

    /** 开关任务面板 */
    private void toggleQuestPanel() {
        // Unlike the map and skill toggles, this one also closes both small menus. Opening it
        // refreshes the quest item counts from the bag so the panel shows current totals.
        if (!panels[3].isActive() && state == 30) {
            hidePanels();
            panels[3].setActive(true);
            leftMenu.setActive(false);
            rightMenu.setActive(false);
            state = 40;
            syncQuestItems();
            return;
        }
        if (panels[3].isActive()) {
            hidePanels();
            leftMenu.setActive(false);
            rightMenu.setActive(false);
            state = 30;
        }
    }

    /**
     * The bag moves by itself only when neither the shop nor the equipment view is open. Those
     * cases go through the focus-aware paths instead.
     */
    private void moveBagUp() {
        if (!shopScreen.isActive() && !panels[2].isActive()) {
            panels[0].onUp();
        }
    }

    /**
     * Down counterpart of moveBagUp, with the same rule about the shop and the equipment view.
     */
    private void moveBagDown() {
        if (!shopScreen.isActive() && !panels[2].isActive()) {
            panels[0].onDown();
        }
    }

    /** 装备界面下移, 焦点在装备栏与背包间切换 */
    private void moveEquipDown() {
        if (panels[2].isActive()) {
            if (((RoleAttributeView) panels[2]).hasFocus()) {
                panels[2].onDown();
                // Moving down past the last equipment slot moves focus to the first entry in the
                // bag.
                if (!((RoleAttributeView) panels[2]).hasFocus()) {
                    ((BackpackPanel) panels[0]).setFocus(true);
                    ((BackpackPanel) panels[0]).setCursor(0);
                }
            } else if (((BackpackPanel) panels[0]).hasFocus()) {
                panels[0].onDown();
            }
        }
    }

    /** 装备界面上移, 焦点在背包与装备栏间切换 */
    private void moveEquipUp() {
        // Both focus checks run in turn, so a focus change made by one of them is seen by the
        // other on the same press.
        if (panels[2].isActive()) {
            if (((RoleAttributeView) panels[2]).hasFocus()) {
                panels[2].onUp();
            }
            if (((BackpackPanel) panels[0]).hasFocus()) {
                panels[0].onUp();
                // Moving up past the top of the bag moves focus to the equipment view with cursor
                // 5.
                if (!((BackpackPanel) panels[0]).hasFocus()) {
                    ((RoleAttributeView) panels[2]).setFocus(true);
                    ((RoleAttributeView) panels[2]).setCursor(5);
                }
            }
        }
    }

    private void activateSprites() {
        for (int i = 0; i < actors.length; i++) {
            // Calls setVisible(true), which replays the appear effect, only on actors that are
            // already visible. Null and hidden slots are skipped.
            if (actors[i] != null && actors[i].isVisible()) {
                actors[i].setVisible(true);
            }
        }
    }

    /** 与 NPC 交流: 交付任务/接受任务/普通对话 */
    private void handleInteraction() {
        // Picks one of three branches from which of the NPC's own dialogs has finished. Dialog 2
        // hands in a quest, dialog 0 accepts one, and anything else starts or continues a talk.
        // Hand-in is checked first, so when both dialogs report finished the quest is handed in.
        if (talkDialog.isFinished(world.getDialogId(2))) {
            // 交付任务
            Quest quest = ((MissionPanel) panels[3]).findFinishedMission(world.getNpcId());
            if (quest != null) {
                hideTalkDialog();
                completeQuest(quest);
            }
        } else if (talkDialog.isFinished(world.getDialogId(0))) {
            // 接受任务
            int questId = ((MissionPanel) panels[3]).getCurrentId();
            if (questId > 0) {
                panels[3].accept(new Quest(questId));
                hideTalkDialog();
                // Quest 1 hands out item 107. giveQuestItem restores the same item later if the
                // player no longer holds it.
                if (questId == 1) {
                    ((BackpackPanel) panels[0]).giveItem(107);
                    showText("\u70b9\u51fb\u5de6\u8f6f\u952e,\u6253\u5f00\u80cc\u5305\u6216\u89d2\u8272,\u88c5\u5907\u76d4\u7532\u548c\u6b66\u5668,\u91d1\u8272\u95ee\u53f7\u8868\u793a\u60a8\u5f53\u524d\u7684\u4efb\u52a1\u53ef\u4ee5\u63d0\u4ea4\u4e86");
                } else if (questId == 2) {
                    stopActor(actors[0]);
                    ((BackpackPanel) panels[0]).giveItem(109);
                    hideTalkDialog();
                    showText("\u53ea\u8981\u548c\u9ad8\u9636\u536b\u58eb\u5bf9\u8bdd\u5c31\u53ef\u4ee5\u8fdb\u884c\u6218\u6597");
                } else if (questId == 3) {
                    Actor.setFlag(1, (byte) 1);
                    Actor.setFlag(2, (byte) 1);
                    Actor.setFlag(3, (byte) 1);
                    showText("\u51fa\u4e86\u738b\u5bab\u4e00\u76f4\u5f80\u4e0a\u8d70,\u79d1\u591a\u517d\u5c31\u5728\u6d1b\u4e39\u4f26\u5317\u8fb9\u7684\u5e73\u539f\u4e0a,\u5982\u679c\u5fd8\u8bb0\u4e86\u8981\u53bb\u54ea,\u53ef\u4ee5\u70b9\u51fb\u5de6\u8f6f\u952e,\u6253\u5f00\u4efb\u52a1,\u91cc\u9762\u4f1a\u6709\u5f53\u524d\u4efb\u52a1\u7684\u8be6\u7ec6\u63cf\u8ff0");
                } else if (questId == 4) {
                    ((MissionPanel) panels[3]).setQuestState(4, 2);
                    showText("\u963f\u52a0\u66fc\u5fb7\u906d\u5230\u5c71\u732b\u7684\u4fb5\u88ad,\u90a3\u91cc\u7684\u4eba\u6c11\u9700\u8981\u4f60\u7684\u5e2e\u52a9,\u963f\u52a0\u66fc\u5fb7\u5c31\u5728\u94f6\u677e\u68ee\u6797\u7684\u66f4\u5317\u8fb9*\u83b7\u5f97\u4efb\u52a1\u5e2e\u52a9\u963f\u52a0\u66fc\u5fb7*");
                    Actor.setFlag(5, (byte) 1);
                } else if (questId == 6) {
                    Actor.setFlag(6, (byte) 1);
                } else if (questId == 8) {
                    Actor.setFlag(9, (byte) 1);
                } else if (questId == 9) {
                    // If the story image fails to load, no story is shown but flags 9 and 13 below
                    // are still set.
                    try {
                        showStory(Image.createImage("/ResMovie/hazm.png"),
                                "\u519b\u4e8b\u7edf\u5e05\u4e4c\u745f\u5c14\uff0c\u521a\u521a\u63a5\u5230\u62a5\u544a.\u6709\u4eba\u6253\u5f00\u4e86\u9ed1\u6697\u4e4b\u95e8\uff0c\u80fd\u5728\u5df2\u6709\u5927\u6279\u7684\u5165\u4fb5\u8005\uff0c\u6b63\u75af\u72c2\u7684\u6d8c\u5165\u6211\u4eec\u7684\u4e16\u754c\u3002\u9a7b\u624e\u5728\u8bc5\u5492\u4e4b\u5730\u7684\u519b\u961f\u51e0\u4e4e\u5168\u519b\u8986\u6ca1\uff0c\u4e16\u754c\u653f\u5e9c\u5404\u56fd\u4ee3\u8868\u90fd\u7d27\u6025\u53ec\u5f00\u4e86\u4f1a\u8bae\uff0c\u51b3\u5b9a\u7ec4\u5efa\u8054\u5408\u519b\u62b5\u6297\u5165\u4fb5\u8005\u3002\u4fdd\u62a4\u6211\u4eec\u7684\u5bb6\u56ed\u3002\u4e16\u754c\u7684\u548c\u5e73\u518d\u6b21\u771f\u6b63\u7684\u88ab\u6253\u7834\uff0c\u7a76\u7adf\u8c01\u624d\u662f\u5e55\u540e\u9ed1\u624b\u3002\u3002\u3002");
                    } catch (IOException e) {
                        // 图片缺失时不显示剧情
                    }
                    Actor.setFlag(9, (byte) 1);
                    Actor.setFlag(13, (byte) 1);
                } else if (questId == 10) {
                    // Quest 10 creates the third party member following actors[1]. Items 106, 108,
                    // 107 and 109 go into slots 0 to 3 and each one's stats are added. The unit
                    // found by findUnitIndex(1) on this map is then switched off through
                    // setUnitState.
                    actors[2] = new Actor(2, this);
                    actors[2].setVisible(true);
                    actors[2].setLeader(actors[1]);
                    actors[2].setSlot(0, 106);
                    actors[2].setSlot(1, 108);
                    actors[2].setSlot(2, 107);
                    actors[2].setSlot(3, 109);
                    actors[2].addStats(panels[0].getItem(106));
                    actors[2].addStats(panels[0].getItem(107));
                    actors[2].addStats(panels[0].getItem(108));
                    actors[2].addStats(panels[0].getItem(109));
                    Actor.setUnitState(world.getMapId(), world.findUnitIndex(1), false, world);
                    hideTalkDialog();
                    Actor.setFlag(12, (byte) 1);
                    showText("\u4e4c\u745f\u5c14\u52a0\u5165\u961f\u4f0d,\u73b0\u5728\u8981\u548c\u4e4c\u745f\u5c14\u4e00\u8d77\u53bb\u8ba8\u4f10\u8840\u8272\u9996\u9886-\u83ab\u683c\u83b1\u5c3c");
                } else if (questId == 12) {
                    showText("\u65af\u5766\u7d22\u59c6\u5185\u5371\u9669\u91cd\u91cd,\u4f60\u5fc5\u987b\u8981\u901a\u8fc7\u5df4\u514b\u7684\u8bd5\u70bc,\u83b7\u5f97\u8fdb\u5165\u65af\u5766\u7d22\u59c6\u7684\u8d44\u683c!\u53c2\u52a0\u8bd5\u70bc\u53ea\u8981\u968f\u65f6\u548c\u5df4\u514b\u5bf9\u8bdd\u5c31\u53ef\u4ee5!");
                } else if (questId == 13) {
                    Actor.setFlag(21, (byte) 1);
                    Actor.setFlag(22, (byte) 1);
                } else if (questId == 14) {
                    // When the bag is full, quest 14 is removed again and the bag opens. The hint
                    // message is shown either way.
                    if (!((BackpackPanel) panels[0]).giveItem(308)) {
                        panels[3].remove(14);
                        openBag();
                    }
                    showText("\u4f60\u53ea\u8981\u8fdb\u5165\u65af\u5766\u7d22\u59c6\u7684\u5e7f\u573a\uff0c\u9760\u8fd1\u90a3\u4e9b\u5e7d\u9b42\uff0c\u7136\u540e\u6253\u5f00\u80cc\u5305\u4f7f\u7528\u91cc\u9762\u7684\u51b2\u51fb\u5668\uff0c\u81f3\u4e8e\u6709\u6ca1\u6709\u6548\u679c\u5c31\u770b\u4f60\u81ea\u5df1\u4e86\uff01");
                } else if (questId == 15) {
                    Actor.setFlag(19, (byte) 1);
                    Actor.setFlag(20, (byte) 1);
                    showText("\u8840\u8272\u5341\u5b57\u519b\u7684\u6863\u6848\u7ba1\u7406\u5458\u5c31\u5728\u521a\u8fdb\u5165\u65af\u5766\u7d22\u59c6\u5e7f\u573a\u4e0a\u9762\u4e00\u95f4\u6863\u6848\u5ba4\uff0c\u5c0f\u5fc3\u5341\u5b57\u519b\u4e0d\u662f\u5403\u5e72\u996d\u7684\uff01");
                } else if (questId == 16) {
                    showText("\u7ed9\u65af\u5766\u7d22\u59c6\u5e26\u6765\u707e\u96be\u7684\u4eba\u5c31\u5728\u52c7\u58eb\u5e7f\u573a\uff0c\u73b0\u5728\u662f\u624b\u5203\u4ec7\u4eba\u7684\u6700\u4f73\u65f6\u673a\u4e86\uff01");
                } else if (questId == 17) {
                    Actor.setFlag(23, (byte) 1);
                    showText("\u745e\u6587\u6234\u5c14\u7684\u751f\u547d\u5371\u5728\u65e6\u5915\uff0c\u4ed6\u4f9d\u7136\u9547\u5b88\u5728\u65af\u5766\u7d22\u59c6\u7684\u519b\u4e8b\u5927\u5385\uff0c\u73b0\u5728\u5fc5\u987b\u9a6c\u4e0a\u589e\u63f4\u4ed6\uff0c\u523b\u4e0d\u5bb9\u7f13\uff01");
                } else if (questId == 20) {
                    Actor.setFlag(24, (byte) 1);
                    Actor.setFlag(25, (byte) 1);
                    showText("\u85cf\u8eab\u5916\u57df\u7684\u5e55\u540e\u9ed1\u624b\u5fc5\u987b\u4e3a\u6b64\u4ed8\u51fa\u4ee3\u4ef7\uff0c\u53ea\u8981\u5230\u8fbe\u8fbe\u9686\u90e1\u53f3\u8fb9\u7684\u8bc5\u5492\u4e4b\u5730\uff0c\u7a7f\u8d8a\u9ed1\u6697\u4e4b\u95e8\u5c31\u5230\u8fbe\u5916\u57df\u4e86\uff01");
                } else if (questId == 23) {
                    Actor.setFlag(26, (byte) 1);
                    Actor.setFlag(27, (byte) 1);
                } else if (questId == 24) {
                    Actor.setFlag(29, (byte) 1);
                    showText("\u98ce\u66b4\u8981\u585e\u662f\u6f02\u6d6e\u5c9b\u5c7f\uff0c\u6240\u4ee5\u6ca1\u6cd5\u6b63\u5e38\u8fdb\u5165\uff0c\u4e0d\u8fc7\u6211\u4eec\u5236\u4f5c\u4e86\u9b54\u6cd5\u4f20\u9001\u5b9d\u73e0\uff0c\u5b83\u5c31\u5728\u53f3\u8fb9\uff0c\u95ea\u95ea\u53d1\u5149\u7684\u5c31\u662f\uff01");
                } else if (questId == 25) {
                    Actor.setFlag(32, (byte) 1);
                    showText("\u5728\u6740\u6b7b\u51e4\u51f0\u7684\u65f6\u5019\uff0c\u4f60\u662f\u4e0d\u662f\u770b\u5230\u4e86\u53e6\u5916\u4e00\u4e2a\u4f20\u9001\u5b9d\u73e0\uff0c\u5bf9\uff0c\u6ca1\u9519\uff0c\u90a3\u4e2a\u5b9d\u73e0\u5c31\u662f\u7528\u6765\u4f20\u9001\u5230\u51ef\u5c14\u8428\u65af\u90a3\u91cc\u7684\uff01");
                } else if (questId == 27) {
                    showText("\u6811\u5996\u5c31\u5728\u585e\u7eb3\u91cc\u5965\u6811\u6797\uff0c\u4e0d\u8fc7\u4f60\u5f97\u5c0f\u5fc3\uff01");
                } else if (questId == 28) {
                    showText("\u5728\u5f81\u670d\u8005\u4e4b\u8def\u904d\u5730\u90fd\u662f\u5730\u72f1\u706b\uff01\u795d\u4f60\u597d\u8fd0\uff01");
                } else if (questId == 29) {
                    showText("\u9ed1\u6697\u795e\u6bbf\u7684\u6697\u5f71\u5927\u5385\u4f60\u5f88\u5bb9\u6613\u627e\u5230\uff0c\u4e00\u8fdb\u53bb\u5c31\u770b\u5230\u4e86\uff01\u5c0f\u5fc3\u91cc\u9762\u7684\u6050\u6016\u751f\u7269\uff01");
                    Actor.setFlag(37, (byte) 1);
                } else if (questId == 33) {
                    showText("\u6df1\u6c34\u8ff7\u5bab\u5c31\u5728\u6781\u5317\u4e4b\u5730\uff0c\u4e0d\u8fc7\u5165\u53e3\u5f88\u96be\u53d1\u73b0\uff0c\u4e00\u5b9a\u8981\u4ed4\u7ec6\u627e\uff0c\u8981\u5c0f\u5fc3\u8ff7\u5bab\u5185\u7684\u9b54\u6cd5\u9635\uff0c\u5c0f\u5fc3\u88ab\u4f20\u9001\u5230\u83ab\u540d\u5176\u5999\u7684\u5730\u65b9\uff01");
                    Actor.setFlag(43, (byte) 1);
                }
            }
        } else {
            // No quest dialog has finished. Either a new talk starts because no dialog is active,
            // or a dialog is running and two NPCs may start a scripted battle.
            int questId;
            if (!talkDialog.isActive()) {
                int currentId = ((MissionPanel) panels[3]).getCurrentId();
                // 该 NPC 是否与当前任务有关
                boolean related = false;
                // An NPC is related when one of its quest ids equals the current quest. The
                // matching index is stored in questIndex so the NPC's dialog lines can be chosen
                // from it.
                if (world.nearbyNpc != null && world.nearbyNpc.questIds != null) {
                    for (int i = 0; i < world.nearbyNpc.questIds.length; i++) {
                        if (world.nearbyNpc.questIds[i] == currentId) {
                            world.nearbyNpc.questIndex = i;
                            related = true;
                            break;
                        }
                    }
                }
                // NPCs unrelated to the current quest only say their default line, dialog
                // getNpcDialogId(0, 0).
                if (!related) {
                    talkDialog.setActive(true);
                    talkDialog.accept(new TalkScript(world.getNpcDialogId(0, 0)));
                    return;
                }
                // For a related NPC, a finished mission is handed in only when goal 0 is reached.
                // Otherwise the NPC shows the dialog for the quest's state, or opens the bag when
                // the bag is full.
                Quest quest = ((MissionPanel) panels[3]).findFinishedMission(world.getNpcId());
                if (quest != null) {
                    if (!quest.isGoalReached(0)) {
                        if (!((BackpackPanel) panels[0]).isFull()) {
                            showNpcDialog(quest.getState());
                            return;
                        }
                        openBag();
                        return;
                    }
                    completeQuest(quest);
                    return;
                }
                // With no pending quest, the NPC's dialog 0 is shown. With one, the dialog
                // matching the pending quest's state is shown, and its id is kept to restock its
                // item.
                Quest pending = ((MissionPanel) panels[3]).getPending();
                if (pending == null) {
                    showNpcDialog(0);
                    return;
                }
                showNpcDialog(pending.getState());
                questId = pending.getId();
            } else {
                Quest pending = ((MissionPanel) panels[3]).getPending();
                // NPC 2 with quest 2 pending in state 1 starts the fight against 10000. NPC 30
                // with any pending quest in state 1 starts the fight against 10020. updateGame
                // later matches these groups to quests 2 and 12.
                if (world.getNpcId() == 2 && pending != null && pending.isState(1) && pending.getId() == 2) {
                    stopActor(actors[0]);
                    startBattle(buildEnemyGroup(10000, -1, -1, 1), true);
                    hideTalkDialog();
                } else if (world.getNpcId() == 30 && pending != null && pending.isState(1)) {
                    stopActor(actors[0]);
                    hideTalkDialog();
                    startBattle(buildEnemyGroup(10020, -1, -1, 1), true);
                }
                questId = pending != null ? pending.getId() : -1;
            }
            // On the paths that reach here, a lost key item of the quest is given back.
            giveQuestItem(questId);
        }
    }

    /** 补发任务必需物品 */
    private void giveQuestItem(int questId) {
        // Only quests 1 and 14 have an item that can be restocked, items 107 and 308. These are
        // the same items handed out when those quests are accepted. Any other id does nothing.
        if (questId == 1) {
            ensureItem(107);
            return;
        }
        if (questId == 14) {
            ensureItem(308);
        }
    }

    /**
     * The item counts as held if it is in the bag or equipped on the leader. Only the leader's
     * equipment is checked, so a copy equipped on another member does not stop a new one from
     * being given.
     */
    private void ensureItem(int itemId) {
        if (((BackpackPanel) panels[0]).getCountById(itemId) <= 0 && !actors[0].hasEquipped(itemId)) {
            ((BackpackPanel) panels[0]).giveItem(itemId);
        }
    }

    /** 显示剧情图片与滚动文字 */
    private void showStory(Image image, String text) {
        // The text box starts 6 px from the left, just below the image, and is 12 px narrower than
        // the screen. Its height is the screen height minus the image height, the
        // TextPanel.charWidth value and 4 more pixels. With a 100 px image and a value of 12, that
        // gives 240 - 100 - 12 - 4 = 124. Then state 130 with subState 8 is entered and the HUD
        // dialog is hidden.
        storyText = ScrollText.create();
        storyImage = image;
        storyText.configure(text, 6, storyImage != null ? storyImage.getHeight() : 0, screenWidth - 12,
                screenHeight - (storyImage != null ? storyImage.getHeight() : 0) - TextPanel.charWidth(UiFonts.font) - 4, 1,
                UiFonts.font, 16777215, 16711680, false, false, 0);
        subState = 8;
        state = 130;
        hud.setDialogVisible(false);
    }

    /** 填充敌人编号缓冲, count 为有效个数 */
    public static int[] buildEnemyGroup(int first, int second, int third, int count) {
        // Returns the shared static array itself. Slots 0 to 2 hold the ids that count covers and
        // -1 beyond it, and slot 3 holds count. buildEnemyGroup(7, 7, 7, 2) gives {7, 7, -1, 2}.
        // Each call overwrites the last result, so callers compare or hand it off before the next
        // call.
        pendingIds[0] = count >= 1 ? first : -1;
        pendingIds[1] = count >= 2 ? second : -1;
        pendingIds[2] = count >= 3 ? third : -1;
        pendingIds[3] = count;
        return pendingIds;
    }

    /**
     * Enters state 40 with the bag active and focused. Other panels are not closed here.
     */
    public final void openBag() {
        state = 40;
        ((BackpackPanel) panels[0]).setFocus(true);
        panels[0].setActive(true);
        ((BackpackPanel) panels[0]).setFocus(true);
    }

    /** 完成任务: 发放奖励, 扣除任务物品, 触发后续剧情 */
    private void completeQuest(Quest quest) {
        // Pays the rewards: each reward row is an item id and a count, the same experience goes to
        // every present party member, and the gold is added. Then the quest's required items are
        // taken back and the quest is removed. Last, the follow-up for that quest id runs. The id
        // checks return early, so at most one follow-up runs.
        if (quest != null) {
            // Each reward row is read as [item id, count], for example {301, 2} adds two of item
            // 301.
            for (int i = 0; i < quest.getRewards().length; i++) {
                if (quest.getRewards() != null && quest.getRewards().length > 0) {
                    ((BackpackPanel) panels[0]).addItems(quest.getRewards()[i][0], quest.getRewards()[i][1]);
                }
            }
            actors[0].addExperience(quest.getRewardExp());
            if (actors[1] != null) {
                actors[1].addExperience(quest.getRewardExp());
            }
            if (actors[2] != null) {
                actors[2].addExperience(quest.getRewardExp());
            }
            ((BackpackPanel) panels[0]).addGold(quest.getRewardGold());
        }
        // Required items are taken back in the count given by each entry's getMax, using its
        // getObjectId as the item id.
        if (quest != null && quest.getItems() != null) {
            for (int i = 0; i < quest.getItems().length; i++) {
                if (quest.getItems().length > 0) {
                    ((BackpackPanel) panels[0]).removeItems(quest.getItems()[i].getObjectId(),
                            quest.getItems()[i].getMax());
                }
            }
        }
        panels[3].remove(quest.getId());
        if (quest.isQuest(1)) {
            showText("\u73b0\u5728\u53ef\u4ee5\u53bb\u627e\u53f3\u8fb9\u7684\u9ad8\u9636\u536b\u58eb\u6218\u6597\u4e86");
            return;
        }
        if (quest.isQuest(2)) {
            showText("\u53bb\u62a5\u544a\u4e4c\u745f\u5c14\u8fd9\u8fb9\u7684\u6218\u6597\u60c5\u51b5\u5427,\u5934\u9876\u6709\u611f\u53f9\u53f7\u7684\u5c31\u662f\u4ed6");
            return;
        }
        // Quest 5 creates the second party member at tile (9, 8) and plays dialog 6000. When that
        // dialog ends, handleDialogEnd makes the member follow the leader.
        if (quest.isQuest(5)) {
            actors[1] = new Actor(1, this);
            actors[1].setVisible(true);
            actors[1].setPosition(9, 8);
            startDialog(6000);
            return;
        }
        if (quest.isQuest(6)) {
            startDialog(7000);
            Actor.setFlag(7, (byte) 1);
            return;
        }
        // Quest 7 makes the second member follow the leader again and shows it. Dialog 7000 had
        // made it leave.
        if (quest.isQuest(7)) {
            actors[1].setLeader(actors[0]);
            actors[1].setVisible(true);
            startDialog(7005);
            return;
        }
        if (quest.isQuest(8)) {
            showText("\u5c31\u5728\u521a\u521a,\u548c\u8840\u8272\u5341\u5b57\u519b\u7684\u6218\u6597\u544a\u6025,\u5feb\u53bb\u62a5\u544a\u4e4c\u745f\u5c14,\u770b\u770b\u80fd\u5e2e\u4e0a\u4ec0\u4e48\u5fd9\u4e0d!");
            return;
        }
        // Quest 11 drops the extra effect sprite before showing its message.
        if (quest.isQuest(11)) {
            specialEffect = null;
            showText("\u65af\u5766\u7d22\u59c6\u7684\u60c5\u51b5\u5f88\u7cdf\u7cd5,\u73b0\u5728\u5168\u7531\u9547\u957f\u5df4\u514b\u8d1f\u8d23\u5904\u7406,\u4ed6\u5c31\u9547\u5b88\u5728\u8fbe\u9686\u90e1\u7684\u65af\u5766\u7d22\u59c6\u57ce\u5916!");
            return;
        }
        if (quest.isQuest(12)) {
            showText("\u4f60\u7684\u52c7\u6562\u5df2\u7ecf\u8bc1\u660e\u4e86\u4f60\u7684\u80fd\u529b\u548c\u80c6\u8bc6,\u606d\u559c\u4f60\u5df2\u7ecf\u83b7\u5f97\u4e86\u5141\u8bb8\u8fdb\u5165\u65af\u5766\u7d22\u59c6\u7684\u8d44\u683c,\u53bb\u544a\u8bc9\u5c3c\u53e4\u62c9\u65af\u516c\u7235\u5427,\u4f60\u80af\u5b9a\u4f1a\u5fd9\u8d77\u6765!");
            return;
        }
        if (quest.isQuest(14)) {
            ((BackpackPanel) panels[0]).removeItems(308, 1);
            return;
        }
        if (quest.isQuest(17)) {
            startDialog(17102);
            return;
        }
        // Quest 18 accepts quest 19 directly and stops the leader. It then shows a two-line
        // message sequence in subState 10, which handleDialogEnd steps through one line per fire
        // press.
        if (quest.isQuest(18)) {
            panels[3].accept(new Quest(19));
            String[] lines = {"\u83b7\u5f97\u795e\u5668\uff1a\u971c\u4e4b\u54c0\u4f24\uff01",
                    "\u53bb\u544a\u8bc9\u56fd\u738b,\u8fd9\u91cc\u548c\u65af\u5766\u7d22\u59c6\u53d1\u751f\u7684\u4e00\u5207\uff01"};
            stopActor(actors[0]);
            hud.showMessages(lines);
            subState = 10;
            state = 130;
            talkDialog.setActive(false);
            world.hideSelectedUnit(false);
            return;
        }
        if (quest.isQuest(20)) {
            Actor.setFlag(26, (byte) 1);
            showText("\u73b0\u5728\u53bb\u627e\u6307\u6325\u5b98\u5965\u7f57\u4e86\u89e3\u60c5\u51b5\uff0c\u4ed6\u5c31\u5728\u4e0b\u9762\u4e0d\u8fdc\u5904\uff0c\u6b63\u548c\u5165\u4fb5\u8005\u8fdb\u884c\u7740\u6fc0\u70c8\u7684\u6218\u6597\uff01");
            return;
        }
        // Quest 21 places the effect sprite at (128, 176) and plays dialog 21004. When that dialog
        // ends it starts the fight against three enemies with id 19.
        if (quest.isQuest(21)) {
            startDialog(21004);
            specialEffect = new Npc(100);
            specialEffect.setVisible(true);
            specialEffect.setPosition(128, 176);
            return;
        }
        if (quest.isQuest(25)) {
            showText("\u524d\u5f80\u5f81\u670d\u8005\u4e4b\u8def\u7684\u524d\u7ebf\u636e\u70b9\uff0c\u4ece\u9ed1\u6697\u4e4b\u95e8\u5f80\u5de6\u8fb9\u8d70\uff0c\u7a7f\u8fc7\u585e\u7eb3\u91cc\u5965\u6811\u6797\u5c31\u5230\u4e86\uff01");
            Actor.setFlag(33, (byte) 1);
            Actor.setFlag(35, (byte) 1);
            return;
        }
        if (quest.isQuest(33)) {
            actors[0].learnSkill(75);
            showText("\u4f0a\u5229\u4e39\u7684\u672b\u65e5\u5373\u5c06\u6765\u4e34\uff0c\u4e00\u4e3e\u51fb\u8d25\u4f0a\u5229\u4e39\u7684\u529b\u91cf\u5df2\u7ecf\u51c6\u5907\u5c31\u7eea\uff01\u90a3\u4e48\u8fd8\u7b49\u4ec0\u4e48\uff0c\u7ec8\u7ed3\u4f0a\u5229\u4e39\u7684\u9634\u8c0b\u5427\uff01");
        }
    }

    /** 显示 NPC 第 index 段对话 */
    private void showNpcDialog(int index) {
        int dialogId;
        // Only indices 0 to 3 are accepted, and a dialog id of 0 or less means the NPC has nothing
        // for that index. In either case no dialog opens.
        if (index >= 0 && index <= 3 && (dialogId = world.getDialogId(index)) > 0) {
            talkDialog.setActive(true);
            talkDialog.accept(new TalkScript(dialogId));
        }
    }

    /** 执行右菜单选项 */
    private void applyRightMenuChoice() {
        // The selected row is mapped through stateTable, which initStateTable builds as {0, 10,
        // 30}. The table values are codes, not states: 0 returns to the map, 10 opens sound
        // settings in state 70, and 30 returns to the title in state 10. The menu closes
        // afterwards in every case.
        if (rightMenu.isActive()) {
            switch (stateTable[rightMenu.getSelected()]) {
                case 0:
                    state = 30;
                    break;
                case 10:
                    state = 70;
                    break;
                case 30:
                    // Going back to the title drops every game object first, then loadResources
                    // rebuilds the HUD, title menu and loading assets before the title state is set.
                    releaseResources();
                    loadResources();
                    state = 10;
                    break;
                default:
                    break;
            }
            showRightMenu(false);
        }
    }

    /** 执行左菜单选项 */
    private void applyLeftMenuChoice() {
        // The left menu row is used directly as the panel index: 0 bag, 1 map, 2 equipment, 3
        // quests, 4 skills. A row whose panel is null opens nothing, but the menu still closes.
        if (leftMenu.isActive()) {
            int selected = leftMenu.getSelected();
            if (panels[selected] != null) {
                switch (selected) {
                    case 0:
                        showPanel(selected);
                        ((BackpackPanel) panels[0]).setFocus(true);
                        ((BackpackPanel) panels[0]).setReady(false);
                        ((BackpackPanel) panels[0]).setMode(10);
                        break;
                    case 1:
                    case 3:
                        showPanel(selected);
                        break;
                    // For equipment, showPanel has just hidden the bag, so the toggle turns it
                    // back on. Bag and equipment view then show together, with the view focused
                    // and the bag in mode 10.
                    case 2:
                        showPanel(selected);
                        panels[0].toggleActive();
                        if (panels[2] != null) {
                            ((RoleAttributeView) panels[2]).setFocus(true);
                        }
                        ((BackpackPanel) panels[0]).setMode(10);
                        break;
                    // For skills, the battle screen is pointed at the selected member with phase 1
                    // and the skill panel gets that member's actions. toggleSkillPanel does the
                    // same setup.
                    case 4:
                        showPanel(selected);
                        battleScreen.activeIndex = (byte) hud.getSelectedSlot();
                        battleScreen.phase = 1;
                        ((SkillPanel) panels[4]).setSkills(hud.getSelectedActor().actions);
                        break;
                    default:
                        break;
                }
            }
            leftMenu.setActive(false);
        }
    }

    /** 软键与快捷键处理 */
    public final void handleKeyRelease(int key) {
        // Handles key releases. Soft keys open and close the small menus, fire confirms on the
        // title, direction releases stop movement or turn equipment pages, and letters toggle
        // panels. A sub screen sees every key first but does not stop the normal handling below.
        if (subScreen != null) {
            subScreen.onKeyPressed(key);
        }
        switch (key) {
            case -7:
                switch (state) {
                    case 10:
                        if (titleMenu != null) {
                            titleMenu.onRightSoft();
                        }
                        return;
                    // Right soft on the map opens the right menu and enters state 40 so the
                    // following keys reach the menus.
                    case 30:
                        state = 40;
                        showRightMenu(true);
                        return;
                    case 40:
                        // Right soft in state 40 acts as back. It always ends in state 30 with the
                        // right menu and the reward panel closed. The panels and the left menu are
                        // also closed when a panel was active or the left menu was open.
                        if (allPanelsIdle()) {
                            if (leftMenu.isActive()) {
                                hidePanels();
                                state = 30;
                                showLeftMenu(false);
                            } else if (rightMenu.isActive()) {
                                state = 30;
                                showRightMenu(false);
                            }
                            state = 30;
                            showRightMenu(false);
                        } else {
                            hidePanels();
                            showRightMenu(false);
                            showLeftMenu(false);
                            state = 30;
                        }
                        state = 30;
                        rewardPanel.setActive(false);
                        return;
                    case 60:
                        if (planeMap.isActive()) {
                            state = 30;
                            planeMap.setActive(false);
                        }
                        return;
                    case 70:
                        if (titleMenu != null) {
                            titleMenu.onRightSoft();
                        }
                        return;
                    case 110:
                        introScreen.skip();
                        return;
                    // In state 130 the right soft key only skips story screens (subState 8).
                    // Messages and dialogs go on with fire instead.
                    case 130:
                        if (subState == 8) {
                            closeStory();
                        }
                        return;
                    default:
                        return;
                }
            case -6:
                switch (state) {
                    case 10:
                        if (titleMenu != null) {
                            titleMenu.onLeftSoft();
                        }
                        return;
                    // Left soft on the map opens the left menu and enters state 40.
                    case 30:
                        state = 40;
                        showLeftMenu(true);
                        return;
                    case 40:
                        // With no panel active, left soft confirms whichever small menu is open.
                        // With no menu open, or while any panel is active, it reopens the left
                        // menu and closes the panels, so it always leads back to the menu.
                        if (allPanelsIdle()) {
                            if (leftMenu.isActive()) {
                                applyLeftMenuChoice();
                                leftMenu.setActive(false);
                                return;
                            }
                            if (rightMenu.isActive()) {
                                applyRightMenuChoice();
                                return;
                            }
                            showLeftMenu(true);
                            hidePanels();
                            return;
                        }
                        showLeftMenu(true);
                        hidePanels();
                        return;
                    case 70:
                        if (titleMenu != null) {
                            titleMenu.onLeftSoft();
                        }
                        return;
                    default:
                        return;
                }
            case -5:
            case 83:
            case 115:
                if (state == 10) {
                    if (titleMenu != null) {
                        titleMenu.confirm();
                    }
                }
                return;
            case -4:
            case 68:
            case 100:
                switch (state) {
                    case 10:
                        titleMenu.onRight();
                        return;
                    // In handleKeyRelease, directional keys on the map stop movement in that
                    // direction for the leader and the second actor. This is the release half of
                    // the moves started in handleKey.
                    case 30:
                        if (!hud.isNpcMenuVisible()) {
                            actors[0].stopRight();
                            if (actors[1] != null) {
                                actors[1].stopRight();
                            }
                        }
                        return;
                    // In state 40, releasing left or right turns the equipment view back or
                    // forward a page.
                    case 40:
                        ((RoleAttributeView) panels[2]).nextPage();
                        return;
                    default:
                        return;
                }
            case -3:
            case 65:
            case 97:
                switch (state) {
                    case 10:
                        titleMenu.onLeft();
                        return;
                    case 30:
                        if (!hud.isNpcMenuVisible()) {
                            actors[0].stopLeft();
                            if (actors[1] != null) {
                                actors[1].stopLeft();
                            }
                        }
                        return;
                    case 40:
                        ((RoleAttributeView) panels[2]).prevPage();
                        return;
                    default:
                        return;
                }
            case -2:
            case 88:
            case 120:
                switch (state) {
                    case 10:
                        titleMenu.onDown();
                        return;
                    case 30:
                        if (!hud.isNpcMenuVisible()) {
                            actors[0].stopDown();
                            if (actors[1] != null) {
                                actors[1].stopDown();
                            }
                        }
                        return;
                    default:
                        return;
                }
            case -1:
            case 87:
            case 119:
                switch (state) {
                    case 10:
                        titleMenu.onUp();
                        return;
                    case 30:
                        if (!hud.isNpcMenuVisible()) {
                            actors[0].stopUp();
                            if (actors[1] != null) {
                                actors[1].stopUp();
                            }
                        }
                        return;
                    default:
                        return;
                }
            // Letter shortcuts (I, K, L, O, P, U in either case). On the map or in the menu state,
            // I, K, L and P toggle their panel between state 30 and 40 and O selects the next HUD
            // member. U toggles the HUD on the map only.
            case 73:
            case 105:
                if (state == 30 || state == 40) {
                    toggleMapPanel();
                }
                return;
            case 75:
            case 107:
                if (state == 30 || state == 40) {
                    toggleSkillPanel();
                }
                return;
            case 76:
            case 108:
                if (state == 30 || state == 40) {
                    toggleQuestPanel();
                }
                return;
            case 79:
            case 111:
                if (state == 30 || state == 40) {
                    selectNextMember();
                }
                return;
            case 80:
            case 112:
                if (state == 30 || state == 40) {
                    toggleEquipPanel();
                }
                return;
            case 85:
            case 117:
                if (state == 30) {
                    if (hud != null) {
                        hud.toggleActive();
                    }
                }
                return;
            default:
                return;
        }
    }

    /** 开关技能面板 */
    private void toggleSkillPanel() {
        // Opens only from the map state and sets up the battle screen and skill list for the
        // selected member, like the left menu path. Closing it returns to state 30.
        if (!panels[4].isActive() && state == 30) {
            hidePanels();
            state = 40;
            panels[4].setActive(true);
            battleScreen.activeIndex = (byte) hud.getSelectedSlot();
            battleScreen.phase = 1;
            ((SkillPanel) panels[4]).setSkills(hud.getSelectedActor().actions);
            return;
        }
        if (panels[4].isActive()) {
            hidePanels();
            panels[4].setActive(false);
            state = 30;
        }
    }

    /** 开关装备面板 */
    private void toggleEquipPanel() {
        // Opens the equipment view and the bag together with the equipment view focused. The bag
        // is set to mode 10, as in the left menu path. Closing turns both off and returns to state
        // 30.
        if (!panels[2].isActive() && state == 30) {
            hidePanels();
            state = 40;
            panels[2].setActive(true);
            panels[0].setActive(true);
            ((RoleAttributeView) panels[2]).setFocus(true);
            ((BackpackPanel) panels[0]).setMode(10);
            ((BackpackPanel) panels[0]).setFocus(false);
            return;
        }
        if (panels[2].isActive()) {
            panels[2].setActive(false);
            panels[0].setActive(false);
            state = 30;
        }
    }

    private void showRightMenu(boolean show) {
        // Nothing happens unless both menus and the HUD exist. Showing this menu hides the other
        // menu and all panels and stops all three actors, so none keeps moving from a held key
        // while the menu is up.
        if (rightMenu != null && leftMenu != null && hud != null) {
            if (show) {
                hidePanels();
                rightMenu.setActive(show);
                leftMenu.setActive(!show);
                stopActor(actors[0]);
                stopActor(actors[1]);
                stopActor(actors[2]);
                return;
            }
            rightMenu.setActive(show);
        }
    }

    private void showLeftMenu(boolean show) {
        // Same as showRightMenu without the existence check, so both menus must already be built.
        if (show) {
            hidePanels();
            leftMenu.setActive(show);
            rightMenu.setActive(!show);
            stopActor(actors[0]);
            stopActor(actors[1]);
            stopActor(actors[2]);
            return;
        }
        leftMenu.setActive(show);
    }

    /** 没有面板打开时返回 true */
    private boolean allPanelsIdle() {
        // Only the five panels count. An open shop or reward panel does not make this false.
        for (int i = 0; i < panels.length; i++) {
            if (panels[i] != null && panels[i].isActive()) {
                return false;
            }
        }
        return true;
    }

    public final void setState(int newState) {
        // Switches state with no side effects. Objects that the new state uses must already exist.
        state = newState;
    }

    /** 释放游戏资源 */
    private void releaseResources() {
        // Drops every game object, clears progress and the save flag, and asks for a collection.
        // All of these must be recreated by loadResources and the loader thread before any state
        // other than the title is used.
        for (int i = 0; i < panels.length; i++) {
            panels[i] = null;
        }
        for (int i = 0; i < actors.length; i++) {
            actors[i] = null;
        }
        titleMenu = null;
        introScreen = null;
        world = null;
        stateTable = null;
        battleScreen = null;
        talkDialog = null;
        shopScreen = null;
        slidePanel = null;
        planeMap = null;
        saveData = null;
        rewardPanel = null;
        loadBarImage = null;
        loadBgImage = null;
        hud = null;
        rightMenu = null;
        leftMenu = null;
        progress = 1;
        pendingState = -1;
        started = false;
        System.gc();
    }

    /** 启动初始化线程 */
    public final void initState() {
        // Starts the loader on its own thread after asking for a collection. Any exception while
        // starting is printed instead of thrown.
        try {
            System.gc();
            new LoaderThread(this).start();
        } catch (Exception e) {
            System.out.println("\u6e38\u620f\u521d\u59cb\u5316\u9519\u8bef");
            e.printStackTrace();
        }
    }

    /** 加载界面资源 */
    public final void loadResources() {
        // Builds what the title and loading screens need: music, HUD, title menu, loading bar and
        // background, slide panel, the two small menus and save data. An image failure is printed,
        // and the related fields are left as they were.
        System.gc();
        if (musicPlayer == null) {
            musicPlayer = new MusicPlayer();
        }
        musicPlayer.play(0, musicOn);
        hud = new HudScreen(this);
        hud.setActive(true);
        titleMenu = new MainMenu(this);
        try {
            // The loading bar is passed through SpriteSheet.mirrorImage before use.
            loadBarImage = SpriteSheet.mirrorImage(Image.createImage("/ResCGame/load.png"));
            loadBgImage = Image.createImage("/ResCGame/loadImage.png");
            slidePanel = new SlidePanel();
            slidePanel.init(0, 120, 40, 3, 1, 0);
        } catch (IOException e) {
            System.out.println(new StringBuffer("\u6e38\u620f\u7ba1\u7406\u5668\u52a0\u8f7d\u56fe").append(e)
                    .toString());
        }
        loadTick = 0;
        loadStep = 0;
        try {
            // menuImage is built first because both small menus take it as their background.
            menuImage = SpriteSheet.replaceColor(Image.createImage("/ResSmallMenu/smallmenu.png"), -1);
            leftMenu = new FrameStrip(loadDoubledImage("/ResSmallMenu/smallmenuleft.png"), 2, 5, 5, menuImage);
        } catch (IOException e) {
            System.out.println(new StringBuffer("\u5c0f\u83dc\u5355\u8d44\u6e90").append(e).toString());
        }
        try {
            rightMenu = new FrameStrip(loadDoubledImage("/ResSmallMenu/smallmenuright.png"), 2, 3, 3, menuImage);
        } catch (IOException e) {
            System.out.println(new StringBuffer("\u5c0f\u83dc\u5355\u8d44\u6e90").append(e).toString());
        }
        saveData = new SaveData();
        musicPlayer.play(0, musicOn);
    }

    /** 把图片与其水平镜像拼成双倍宽度 */
    private static Image loadDoubledImage(String path) throws IOException {
        // Builds a strip twice as wide as the source, with the source on the left and its
        // horizontal flip on the right, and then applies replaceColor(-1). A 40×20 source gives an
        // 80×20 image whose flipped half starts at x 40.
        Image image = Image.createImage(path);
        Image doubled = Image.createImage(image.getWidth() << 1, image.getHeight());
        Graphics graphics = doubled.getGraphics();
        graphics.drawImage(image, 0, 0, 0);
        graphics.drawImage(SpriteSheet.flipHorizontal(image), image.getWidth(), 0, 0);
        return SpriteSheet.replaceColor(doubled, -1);
    }

    /**
     * Draws one frame for the current state. The loading state also ends loading here, because the
     * switch out of state 20 happens in this paint code.
     */
    public final void renderScene(Graphics graphics) {
        switch (state) {
            case 0:
                splashScreen.paint(graphics);
                return;
            case 10:
                if (titleMenu != null) {
                    titleMenu.paint(graphics);
                }
                return;
            case 20:
                // 加载界面
                if (loadBarImage != null) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(loadBgImage, 0 + screenWidth / 2, 0, Graphics.HCENTER | Graphics.TOP);
                    // The bar is cut to width/30 per progress step and capped at its full width,
                    // and it is drawn at (57, 199). With a 240 px bar, each step is 8 px, so
                    // progress 10 shows 80 px and progress 30 shows all 240.
                    graphics.drawRegion(loadBarImage, 0, 0,
                            loadBarImage.getWidth() / 30 * progress >= loadBarImage.getWidth() ? loadBarImage.getWidth()
                                    : loadBarImage.getWidth() / 30 * progress,
                            loadBarImage.getHeight(), 0, 57, 199, 0);
                    if (sceneReady && progress >= 30) {
                        // A battle target enters state 80 without resetting progress. startBattle
                        // sets progress back to 1 before the next load.
                        if (pendingState == 80) {
                            state = pendingState;
                        } else {
                            battleScreen = new BattleScreen(new int[]{10000}, false, this);
                            if (battleScreen != null) {
                                battleScreen.phase = 1;
                            }
                            // started chooses between resuming on the map and showing the intro.
                            // Music is enabled again only on this path.
                            if (started) {
                                state = 30;
                            } else {
                                state = 110;
                            }
                            progress = 1;
                            musicPlayer.setEnabled(musicOn);
                        }
                        sceneReady = false;
                    }
                }
                return;
            case 30: {
                paintWorld(graphics);
                // NPC 头顶的任务标记
                if (world.units != null) {
                    for (int i = 0; i < world.unitCount; i++) {
                        if (world.units[i] != null && world.units[i].isVisible()) {
                            if (world.units[i].isPilot(1) && planeMap.isUnvisited(world.getMapId())) {
                                // Tile coordinates are turned into pixels with << 4 (16 px tiles),
                                // then shifted into screen space by the camera. An NPC at column 5
                                // with world.x 32 gets its marker at 5*16 + 4 - 32 = 52.
                                hud.paintMarker(graphics, (world.units[i].tileX << 4) + 4 - world.x,
                                        (world.units[i].tileY << 4) - 16 - world.y, 3);
                            } else if (world.units[i].solid) {
                                // For solid units, questIndex is worked out again while drawing,
                                // the same way as in handleInteraction. A marker is drawn only for
                                // units tied to the current quest. If the unit is the turn-in
                                // target, the quest's state is used, with any state above 2 drawn
                                // as 1. If no quest is found for the unit, style 0 is used.
                                int currentId = ((MissionPanel) panels[3]).getCurrentId();
                                boolean related = false;
                                if (world.units != null && world.units[i] != null && world.units[i].questIds != null) {
                                    for (int j = 0; j < world.units[i].questIds.length; j++) {
                                        if (world.units[i].questIds[j] == currentId) {
                                            world.units[i].questIndex = j;
                                            related = true;
                                            break;
                                        }
                                    }
                                }
                                if (related) {
                                    Quest quest = ((MissionPanel) panels[3]).findByNpc(world.units[i].getKind());
                                    if (quest != null
                                            && quest.getToId() == world.units[i].getKind()) {
                                        hud.paintMarker(graphics, (world.units[i].tileX << 4) + 3 - world.x,
                                                (world.units[i].tileY << 4) - 16 - world.y,
                                                quest.getState() > 2 ? 1 : quest.getState());
                                    } else if (quest == null) {
                                        hud.paintMarker(graphics, (world.units[i].tileX << 4) + 3 - world.x,
                                                (world.units[i].tileY << 4) - 16 - world.y, 0);
                                    }
                                }
                            }
                        }
                    }
                }
                // The name label and NPC menu are placed from the NPC's pixel position minus the
                // camera offset.
                if (world.nextToNpc) {
                    if (world.nearbyNpc != null) {
                        TextPanel.drawBoxedLabel(graphics, world.nearbyNpc.getName(),
                                world.nearbyNpc.getX() - world.x + 8,
                                world.nearbyNpc.getY() - 8 - world.y, UiFonts.font, 2263842, 9498256);
                    }
                    if (world.nearbyNpc != null) {
                        hud.paintNpcMenu(graphics, world.nearbyNpc.getX() - world.x,
                                world.nearbyNpc.getY() - world.y);
                    }
                }
                paintHud(graphics);
                paintDialog(graphics);
                hud.paintOverlay(graphics);
                // 地图转场效果
                if (world.transitionState == 1) {
                    // The closing part is drawn once the transition reports finished, and the
                    // opening part while it reports closed. When it finishes, transitionState
                    // returns to 0 and inTransition is cleared.
                    if (world.transition.finished) {
                        world.transition.paintClosing(graphics);
                    }
                    if (world.transition.closed) {
                        world.inTransition = true;
                        world.transition.paint(graphics);
                        if (world.transition.finished) {
                            world.transitionState = 0;
                            world.inTransition = false;
                        }
                    }
                }
                return;
            }
            // State 40 paints the world, the HUD and then every panel whether it is active or not,
            // with the map panel and floating text on top.
            case 40:
                paintWorld(graphics);
                paintHud(graphics);
                if (panels[3] != null) {
                    panels[3].paint(graphics);
                }
                if (panels[0] != null) {
                    panels[0].paint(graphics);
                }
                if (shopScreen != null) {
                    shopScreen.paint(graphics);
                }
                if (panels[2] != null) {
                    panels[2].paint(graphics);
                }
                ((SkillPanel) panels[4]).paintSkills(graphics, actors[hud.getSelectedSlot()].actions);
                // The small menus are centred. A 100×60 menu on the 320×240 screen is drawn at
                // ((320-100)/2, (240-60)/2) = (110, 90).
                leftMenu.paint(graphics, (screenWidth - leftMenu.getWidth()) / 2,
                        (screenHeight - leftMenu.getHeight()) / 2);
                rightMenu.paint(graphics, (screenWidth - rightMenu.getWidth()) / 2,
                        (screenHeight - rightMenu.getHeight()) / 2);
                if (rewardPanel != null) {
                    rewardPanel.paint(graphics);
                }
                panels[1].paint(graphics);
                hud.paintFloatingText(graphics);
                return;
            // State 50 draws only the map and the HUD, with no dialog or overlays.
            case 50:
                paintWorld(graphics);
                paintHud(graphics);
                return;
            case 60:
                planeMap.paint(graphics);
                return;
            case 70:
                hud.drawSoundScreen(graphics);
                return;
            case 80:
                battleScreen.paint(graphics);
                return;
            case 110:
                introScreen.paint(graphics);
                return;
            case 125:
                hud.drawRecordScreen(graphics);
                return;
            // needsRedraw paints the world once beneath the overlays. subState 10 sets it on every
            // frame, so message screens keep the map behind them. subState 2 paints the world on
            // every frame for dialogs.
            case 130:
                if (needsRedraw) {
                    paintWorld(graphics);
                    needsRedraw = false;
                }
                switch (subState) {
                    case 2:
                        paintWorld(graphics);
                        break;
                    case 10:
                        needsRedraw = true;
                        break;
                    default:
                        break;
                }
                slidePanel.paint(graphics);
                // Story screens show the skip label on the right and no HUD overlay. Message
                // screens show the prompt near the bottom centre.
                if (subState == 8) {
                    paintStory(graphics, null, "\u8df3\u8fc7");
                } else if (subState == 10) {
                    HudScreen.paintPrompt(graphics, screenWidth / 2, screenHeight - 30, 3);
                }
                paintDialog(graphics);
                if (subState != 8) {
                    hud.paintOverlay(graphics);
                }
                if (subScreen != null && 9 == subState) {
                    subScreen.paint(graphics);
                }
                return;
            default:
                return;
        }
    }

    /** 绘制剧情画面与底部软键文字 */
    private void paintStory(Graphics graphics, String leftText, String rightText) {
        // Clears to black, draws the story image horizontally centred near the top, then paints
        // and scrolls the text, and last draws the soft key labels in the bottom corners.
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (storyImage != null) {
            graphics.drawImage(storyImage, screenWidth / 2, storyImage.getHeight() / 2 + 4, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (storyText != null) {
            storyText.paint(graphics, true);
            // The story text scrolls one step on every 4th frame. When update reports the end, the
            // story closes by itself, the same way the skip key closes it.
            if (frameCounter % 4 == 0 && storyText != null && storyText.update(1, 300L)) {
                closeStory();
            }
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 0, 0);
        graphics.setColor(16777215);
        if (leftText != null) {
            graphics.drawString(leftText, 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (rightText != null) {
            graphics.drawString(rightText, screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /** 结束剧情画面 */
    private void closeStory() {
        // Returns to the map and drops the story text and image. While quest 18 is current, a
        // follow-up message is shown instead. Otherwise, quest 30 being in state 2 (set by dialog
        // 30006 before the final story) opens the credits screen.
        state = 30;
        storyText = null;
        storyImage = null;
        if (((MissionPanel) panels[3]).getCurrentId() == 18) {
            showText("\u6bc1\u706d\u65af\u5766\u7d22\u59c6\u7684\u529b\u91cf\u770b\u6765\u8fd8\u4e0d\u6b62\u8fd9\u4e9b\uff0c\u8981\u60f3\u8ffd\u6eaf\u8fd9\u80a1\u529b\u91cf\u7684\u771f\u6b63\u6e90\u5934\uff0c\u5c31\u5fc5\u987b\u8ba9\u81ea\u5df1\u66f4\u52a0\u5f3a\u5927\u624d\u884c\uff0c\u8033\u8fb9\u4e0d\u505c\u7684\u5728\u56de\u54cd\u4e00\u4e2a\u58f0\u97f3(\u6765\u5427\uff0c\u5230\u6781\u5317\u4e4b\u5730\u6765\uff0c\u6211\u4f1a\u7ed9\u4f60\u66f4\u5f3a\u7684\u529b\u91cf!)");
            return;
        }
        Quest quest = ((MissionPanel) panels[3]).findQuest(30);
        if (quest != null && quest.isState(2)) {
            subScreen = new CreditsScreen(this, this);
        }
    }

    /**
     * Draws the NPC dialog on top of the current scene whenever one exists. Painting it is safe
     * before initTalkDialog because of the null check.
     */
    private void paintDialog(Graphics graphics) {
        if (talkDialog != null) {
            talkDialog.paint(graphics);
        }
    }

    private void paintHud(Graphics graphics) {
        hud.paint(graphics);
    }

    /** 绘制地图、NPC、角色与特效 */
    private void paintWorld(Graphics graphics) {
        // Draw order: background, particles, the upper adornment layer, exit icons, effect sprite,
        // actors and NPCs sorted by depth, enemies, the lower adornment layer, and last the actor
        // effects. Exceptions are caught and printed, so one bad frame does not stop the loop.
        try {
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            switch (world.transitionState) {
                case 0:
                    world.paint(graphics, 0, 0);
                    break;
                case 1:
                    world.paint(graphics, 0, 0);
                    break;
                default:
                    break;
            }
            if (world.particles != null) {
                world.particles.paint(graphics);
            }
            if (world.adornmentCount > 0) {
                for (int i = 0; i < world.adornments.length; i++) {
                    if (world.adornments[i] != null) {
                        world.adornments[i].draw(graphics, world.x, world.y);
                    }
                }
            }
            // Each exit row holds its tile row at [0], its column at [1] and two spans at [5] and
            // [6]. The icon is centred on the larger span. For a span of 4 tiles the icon sits
            // (4*16 - 24)/2 = 20 px in from the exit's left edge and 16 px below its row.
            if (world.exitIcon != null) {
                for (int i = 0; i < world.exits.length; i++) {
                    if (world.exits[i][5] > world.exits[i][6]) {
                        world.exitIcon.drawCurrent(graphics,
                                (world.exits[i][1] << 4) - world.x + ((world.exits[i][5] << 4) - 24) / 2,
                                (world.exits[i][0] << 4) - world.y + 16);
                    } else {
                        world.exitIcon.drawCurrent(graphics,
                                (world.exits[i][1] << 4) - world.x + ((world.exits[i][6] << 4) - 24) / 2,
                                (world.exits[i][0] << 4) - world.y + 16);
                    }
                }
                // The exit icon moves to its next frame every 5th frame.
                if (frameCounter % 5 == 0) {
                    world.exitIcon.nextFrame();
                }
            }
            if (specialEffect != null) {
                specialEffect.paint(graphics, world.x, world.y);
            }
            // 按纵向位置决定角色与 NPC 的绘制顺序
            if (world.nearbyNpc != null) {
                if (actors[0] != null && actors[0].isVisible()) {
                    // The leader's map y is divided by 16 to get a tile row. When the leader is at
                    // or above the NPC's row, actors are drawn first so the NPC covers them.
                    if (actors[0].getMapY() / 16 <= world.nearbyNpc.tileY) {
                        paintActors(graphics);
                        paintNpcs(graphics);
                    } else {
                        paintNpcs(graphics);
                        paintActors(graphics);
                    }
                } else if (actors[1] != null && actors[1].isVisible()) {
                    // When the leader is not visible, the second actor's screen y is turned back to a
                    // world row by adding world.y. Here the comparison is strict (<), unlike the
                    // <= used for the leader.
                    if ((actors[1].y + world.y) / 16 < world.nearbyNpc.tileY) {
                        paintActors(graphics);
                        paintNpcs(graphics);
                    } else {
                        paintNpcs(graphics);
                        paintActors(graphics);
                    }
                }
            } else {
                paintNpcs(graphics);
                paintActors(graphics);
            }
            if (world.enemyCount != 0 && world.enemies != null) {
                for (int i = 0; i < world.enemies.length; i++) {
                    if (world.enemies[i] != null) {
                        world.enemies[i].drawMonster(graphics);
                    }
                }
            }
            if (world.adornmentCount > 0) {
                for (int i = 0; i < world.adornments.length; i++) {
                    if (world.adornments[i] != null) {
                        world.adornments[i].drawLower(graphics, world.x, world.y);
                    }
                }
            }
            if (actors[0] != null) {
                actors[0].paintEffects(graphics);
            }
            if (actors[1] == null) {
                return;
            }
            actors[1].paintEffects(graphics);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("\u7ed8\u5236ALL\u9519\u8bef");
        }
    }

    /**
     * Every slot of units is painted whenever unitCount is non-zero, so each slot must hold a unit
     * in that case.
     */
    private void paintNpcs(Graphics graphics) {
        if (world.unitCount != 0 && world.units != null) {
            for (int i = 0; i < world.units.length; i++) {
                world.units[i].paint(graphics, world.x, world.y);
            }
        }
    }

    /** 按主角朝向决定队伍绘制顺序 */
    private void paintActors(Graphics graphics) {
        // With facing 0 the leader is drawn first and the followers over it. Facings 1 to 3 draw
        // the followers first so the leader ends up on top. Any other facing draws no actor.
        if (actors != null) {
            switch (actors[0].direction) {
                case 0:
                    if (actors[0] != null && world != null) {
                        actors[0].paint(graphics);
                    }
                    if (actors[1] != null && world != null) {
                        actors[1].paint(graphics);
                    }
                    if (actors[2] != null && world != null) {
                        actors[2].paint(graphics);
                    }
                    break;
                case 1:
                case 2:
                case 3:
                    if (actors[2] != null && world != null) {
                        actors[2].paint(graphics);
                    }
                    if (actors[1] != null && world != null) {
                        actors[1].paint(graphics);
                    }
                    if (actors[0] != null && world != null) {
                        actors[0].paint(graphics);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /** 每帧逻辑, 帧间隔补齐到 33ms */
    public final void updateGame() {
        // The start time is taken before any work, so the sleep at the end covers the whole
        // frame's logic.
        lastFrameTime = System.currentTimeMillis();
        try {
            if (subScreen != null) {
                subScreen.update();
            }
            // States used here: 0 splash, 10 title, 20 loading, 30 map, 40 menus and panels, 50
            // map without input, 60 route map, 70 sound settings, 80 battle, 110 intro, 125 save
            // slots, 130 scripted sequence whose behaviour depends on subState.
            switch (state) {
                case 10:
                    if (titleMenu != null) {
                        titleMenu.update();
                    }
                    break;
                case 30:
                    try {
                        // autoMoveDirection replays one movement per frame (0 up, 1 down, 2 left, 3
                        // right) as if the key were held. -1 leaves the leader alone.
                        if (autoMoveDirection != -1) {
                            switch (autoMoveDirection) {
                                case 0:
                                    actors[0].moveUp();
                                    break;
                                case 1:
                                    actors[0].moveDown();
                                    break;
                                case 2:
                                    actors[0].moveLeft();
                                    break;
                                case 3:
                                    actors[0].moveRight();
                                    break;
                                default:
                                    break;
                            }
                        }
                        updateActors();
                        if (world.encounter) {
                            // 遇敌
                            Quest quest;
                            // Encounters tied to quests 24, 25 and 30 first play a story dialog
                            // while the quest is unfinished, or while quest 30 is in state 1 or 3.
                            // Otherwise the fight starts directly. Those dialogs start the same
                            // fight when they end in handleDialogEnd.
                            if (world.getEnemyId() == 10009 && (quest = ((MissionPanel) panels[3]).findQuest(24)) != null) {
                                if (!quest.isCompleted()) {
                                    startDialog(24004);
                                } else {
                                    startBattle(buildEnemyGroup(world.getEnemyId(), -1, -1, 1), true);
                                }
                            } else if (world.getEnemyId() == 10018
                                    && (quest = ((MissionPanel) panels[3]).findQuest(25)) != null) {
                                if (!quest.isCompleted()) {
                                    startDialog(25004);
                                } else {
                                    startBattle(buildEnemyGroup(world.getEnemyId(), -1, -1, 1), true);
                                }
                            } else if (world.getEnemyId() == 10017
                                    && (quest = ((MissionPanel) panels[3]).findQuest(30)) != null) {
                                if (quest.isState(1)) {
                                    startDialog(30004);
                                } else if (quest.isState(3)) {
                                    startDialog(30005);
                                } else {
                                    startBattle(buildEnemyGroup(world.getEnemyId(), -1, -1, 1), true);
                                }
                            } else if (world.getEnemyId() == 26 && ((MissionPanel) panels[3]).findQuest(32) != null) {
                                startDialog(32004);
                            } else if (world.getEnemyId() >= 10000) {
                                if (world.getEnemyId() == 10018) {
                                    startBattle(buildEnemyGroup(world.getEnemyId(), -1, -1, 3), true);
                                } else if (world.getEnemyId() != 10014 && world.getEnemyId() != 10015
                                        && world.getEnemyId() != 10016) {
                                    startBattle(buildEnemyGroup(world.getEnemyId(), -1, -1, 1), true);
                                } else {
                                    startBattle(buildEnemyGroup(10014, 10015, 10016, 3), true);
                                }
                            } else {
                                // Ordinary encounters (id below 10000) repeat the same enemy id in
                                // all three slots. The number actually fought comes from
                                // DataUtils.randomInt(1, 4).
                                startBattle(buildEnemyGroup(world.getEnemyId(), world.getEnemyId(), world.getEnemyId(),
                                        DataUtils.randomInt(1, 4)), true);
                            }
                            // The battle track is started at the encounter, before loading has
                            // finished.
                            musicPlayer.play(1, musicOn);
                        } else if (battleResultPending) {
                            // 战斗结束后的奖励与任务推进
                            if (checkBattle(0, 3) != null) {
                                if (battleScreen.won) {
                                    giveBattleReward(301);
                                }
                            } else if (checkBattle(1, 5) != null) {
                                if (battleScreen.won) {
                                    giveBattleReward(302);
                                }
                            } else if (checkBattle(3, 6) != null) {
                                if (battleScreen.won) {
                                    giveBattleReward(304);
                                }
                            } else if (checkBattle(3, 7) != null) {
                                if (battleScreen.won) {
                                    giveBattleReward(305);
                                }
                            } else if (checkBattle(8, 8) != null) {
                                if (battleScreen.won) {
                                    giveBattleReward(306);
                                }
                            } else if (checkBattle(13, 13) != null) {
                                if (battleScreen.won) {
                                    giveBattleReward(307);
                                }
                            } else if (checkBattle(26, 27) != null) {
                                if (battleScreen.won) {
                                    giveBattleReward(309);
                                }
                            } else if (checkBattle(29, 28) != null) {
                                if (battleScreen.won) {
                                    giveBattleReward(310);
                                }
                            } else if (checkBattle(26, 32) != null) {
                                if (battleScreen.won) {
                                    giveBattleReward(312);
                                }
                            } else if (checkBattleQuest(buildEnemyGroup(10000, -1, -1, 1), 2) != null) {
                                if (battleScreen.won) {
                                    advanceQuest(-1, 2);
                                } else {
                                    advanceQuest(-1, 2);
                                }
                            } else if (checkBattleQuest(buildEnemyGroup(10001, -1, -1, 1), 9) != null) {
                                if (battleScreen.won) {
                                    advanceQuest(-1, 9);
                                }
                            } else if (battleScreen.isEnemyGroup(buildEnemyGroup(10003, -1, -1, 1))) {
                                if (battleScreen.won) {
                                    startDialog(100030);
                                }
                            } else {
                                Quest quest = checkBattleQuest(buildEnemyGroup(10003, 10002, -1, 2), 10);
                                if (quest != null) {
                                    if (battleScreen.won) {
                                        advanceQuest(-1, 10);
                                        completeQuest(quest);
                                        startDialog(11003);
                                        Actor.setFlag(15, (byte) 1);
                                        Actor.setFlag(16, (byte) 1);
                                        Actor.setFlag(17, (byte) 1);
                                    }
                                } else if (checkBattleQuest(buildEnemyGroup(10019, -1, -1, 1), 11) != null) {
                                    specialEffect.setVisible(false);
                                } else if (checkBattleQuest(buildEnemyGroup(10020, -1, -1, 1), 12) != null) {
                                    if (battleScreen.won) {
                                        Actor.setFlag(18, (byte) 1);
                                        advanceQuest(-1, 12);
                                    }
                                } else if (checkBattleQuest(buildEnemyGroup(10008, -1, -1, 1), 15) != null) {
                                    if (battleScreen.won) {
                                        advanceQuest(-1, 15);
                                    }
                                } else if (checkBattleQuest(buildEnemyGroup(10005, -1, -1, 1), 16) != null) {
                                    if (battleScreen.won) {
                                        advanceQuest(-1, 16);
                                    }
                                } else if (checkBattleQuest(buildEnemyGroup(10006, -1, -1, 1), 17) != null) {
                                    if (battleScreen.won) {
                                        advanceQuest(-1, 17);
                                    }
                                } else if (battleScreen.isEnemyGroup(buildEnemyGroup(19, 19, 19, 3))
                                        && ((MissionPanel) panels[3]).getCurrentId() == 22
                                        && ((MissionPanel) panels[3]).getPending() == null) {
                                    if (battleScreen.won) {
                                        startDialog(22000);
                                    } else {
                                        panels[3].accept(new Quest(21), 2);
                                    }
                                    specialEffect.setVisible(false);
                                } else if (checkBattleQuest(buildEnemyGroup(10099, -1, -1, 1), 18) != null) {
                                    if (battleScreen.won) {
                                        advanceQuest(-1, 18);
                                    }
                                } else if (checkBattleQuest(buildEnemyGroup(10009, -1, -1, 1), 24) != null) {
                                    if (battleScreen.won) {
                                        advanceQuest(-1, 24);
                                    }
                                } else if (checkBattleQuest(buildEnemyGroup(10018, -1, -1, 1), 25) != null) {
                                    if (battleScreen.won) {
                                        advanceQuest(-1, 25);
                                    }
                                } else if (checkBattleQuest(buildEnemyGroup(26, -1, -1, 1), 32) != null) {
                                    if (battleScreen.won) {
                                        advanceQuest(312, -1);
                                    }
                                } else if (checkBattleQuest(buildEnemyGroup(10024, -1, -1, 1), 30) != null
                                        && battleScreen.won) {
                                    startDialog(30006);
                                }
                            }
                            // A map whose dungeonIndex entry is -1 falls back to track 0. Otherwise
                            // the actor-chosen track resumes.
                            if (world.dungeonIndex[world.getMapId()] == -1) {
                                musicPlayer.play(0, musicOn);
                            } else {
                                musicPlayer.play(Actor.getMusicTrack(), musicOn);
                            }
                            // After settling, a collection is requested and the quest counts are
                            // synced. The flag is cleared, so this block runs once per battle.
                            System.gc();
                            syncQuestItems();
                            battleResultPending = false;
                        }
                        // 地图事件触发的剧情
                        Quest quest11 = ((MissionPanel) panels[3]).findQuest(11);
                        // Only one map trigger is checked per frame, in this order: quest 11's
                        // area while it is held, else event 62 for an unfinished quest 18, else
                        // event 38 while quest 21 is current but not held, else event 71 for an
                        // unfinished quest 29. Quest 11's area fires once, because it only runs
                        // while no effect sprite exists.
                        if (quest11 != null) {
                            if (specialEffect == null) {
                                if (quest11.contains(world.getMapId(), actors[0].getMapX(), actors[0].getMapY())) {
                                    specialEffect = new Npc(100);
                                    specialEffect.setVisible(true);
                                    specialEffect.setPosition(200, 80);
                                    startDialog(11000);
                                }
                            }
                        } else {
                            Quest quest18 = ((MissionPanel) panels[3]).findQuest(18);
                            if (quest18 != null) {
                                if (!quest18.isCompleted() && world.isAtEvent(62)) {
                                    stopActor(actors[0]);
                                    startDialog(18003);
                                }
                            } else if (((MissionPanel) panels[3]).findQuest(21) == null
                                    && ((MissionPanel) panels[3]).getCurrentId() == 21) {
                                if (world.isAtEvent(38)) {
                                    stopActor(actors[0]);
                                    startDialog(20004);
                                }
                            } else {
                                Quest quest29 = ((MissionPanel) panels[3]).findQuest(29);
                                if (quest29 != null && world.isAtEvent(71)
                                        && !quest29.isCompleted()) {
                                    stopActor(actors[0]);
                                    startDialog(29004);
                                }
                            }
                        }
                        // Dialog and HUD ticks run after the trigger checks, so a dialog started
                        // above gets its first tick on the same frame.
                        updateDialog();
                        hud.tick(frameCounter);
                    } catch (Exception e) {
                        System.out.println("\u6e38\u620f\u8fd0\u884c\u9519\u8bef");
                        e.printStackTrace();
                    }
                    break;
                case 40:
                    // Actors keep updating while menus are open, and every panel and the shop tick
                    // with the frame counter.
                    updateActors();
                    panels[3].tick(frameCounter);
                    panels[0].tick(frameCounter);
                    panels[2].tick(frameCounter);
                    if (shopScreen != null) {
                        shopScreen.tick(frameCounter);
                    }
                    panels[1].tick(frameCounter);
                    updateSkillPanel();
                    break;
                case 60:
                    planeMap.tick(frameCounter);
                    break;
                case 80: {
                    // While the battle runs, only the skill panel and the battle screen tick. On
                    // the first frame after it stops, the party is restored, the HUD goes back to
                    // slot 0, the target enemy is shown again and the map takes over.
                    if (battleScreen.isRunning()) {
                        updateSkillPanel();
                        battleScreen.update(frameCounter);
                        break;
                    }
                    // 战斗结束, 回到地图
                    try {
                        Actor.restoreAfterBattle(world);
                        if (hud != null) {
                            hud.selectSlot(0);
                            hud.refresh();
                        }
                    } catch (Exception e) {
                        System.out.println(new StringBuffer("\u5f02\u5e38").append(e).toString());
                        e.printStackTrace();
                    }
                    world.hideTargetEnemy(false);
                    // The bounds and dungeonIndex checks guard re-enabling the sprite trigger for the
                    // sprite that started the battle. It is re-armed only if that sprite is now
                    // inactive and the map has flag -1.
                    if (world.enemies != null && world.targetEnemyIndex >= 0 && world.targetEnemyIndex < world.enemyTimers.length
                            && !world.enemies[world.targetEnemyIndex].isVisible() && world.dungeonIndex[world.getMapId()] == -1) {
                        world.enemyTimers[world.targetEnemyIndex].setRunning(true);
                    }
                    stopActor(actors[0]);
                    stopActor(actors[1]);
                    // Hands reward and quest handling to the next map frame (see the
                    // battleResultPending block in state 30).
                    battleResultPending = true;
                    state = 30;
                    // After a fight with enemy 10022, the quest 29 check below is skipped. Unless
                    // the player fled, dialog 21000 plays, and that dialog accepts quest 21 when
                    // it ends.
                    if (battleScreen.isEnemyGroup(buildEnemyGroup(10022, -1, -1, 1))) {
                        if (!battleScreen.hasFled()) {
                            startDialog(21000);
                        }
                        break;
                    }
                    // Quest 29 is completed right here instead of in the pending block on the map,
                    // and dialog 30000 follows.
                    Quest quest = checkBattleQuest(buildEnemyGroup(10012, -1, -1, 1), 29);
                    if (quest != null && battleScreen.won) {
                        advanceQuest(-1, 29);
                        completeQuest(quest);
                        startDialog(30000);
                    }
                    break;
                }
                case 130:
                    try {
                        // Only the leader updates during sequences, so the followers stand still.
                        // The dialog keeps ticking.
                        actors[0].update(world);
                        updateDialog();
                        if (slidePanel.finished) {
                            switch (subState) {
                                default:
                                    break;
                            }
                        }
                    } catch (Exception e) {
                        System.out.println("auto\u51fa\u9519\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014");
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
            // frameCounter drives every %4 and %5 animation. It does not advance on a frame whose
            // work threw past the inner handlers.
            frameCounter++;
        } catch (Exception e) {
            System.out.println("\u6e38\u620f\u9519\u8bef");
            e.printStackTrace();
        }
        // When less than 100000 bytes are free, a collection is requested on every frame until
        // memory recovers.
        if (Runtime.getRuntime().freeMemory() < 100000L) {
            System.gc();
        }
        try {
            // Frame pacing: each call to updateGame() fills out to at least 33 ms. If the frame's work
            // took 20 ms, the thread sleeps 33 - 20 = 13 ms. If the work already took 33 ms or
            // more, there is no sleep, so slow frames are never shortened to catch up.
            if (System.currentTimeMillis() - lastFrameTime >= 33L) {
                return;
            }
            Thread.sleep(33L - (System.currentTimeMillis() - lastFrameTime));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /** 开始一段剧情对话 */
    public final void startDialog(int dialogId) {
        // Every scripted dialog enters state 130 with subState 2, so the world is painted beneath
        // it and fire is routed to handleDialogEnd.
        stopActor(actors[0]);
        hud.setDialogVisible(false);
        talkDialog.setActive(true);
        talkDialog.accept(new TalkScript(dialogId));
        state = 130;
        subState = 2;
    }

    /** 剧情对话结束后的处理 */
    private void handleDialogEnd() {
        // Runs on each fire press in state 130. For subState 2 it finds which dialog id has just
        // finished and runs its result, most often a fight, a new quest, flags or a message. Each
        // branch returns, so only the first match runs. For subState 10 it steps through HUD
        // messages and returns to the map when they are done.
        switch (subState) {
            case 2:
                if (talkDialog.isFinished(100030)) {
                    hideTalkDialog();
                    startBattle(buildEnemyGroup(10003, 10002, -1, 2), true);
                    return;
                }
                if (talkDialog.isFinished(1005)) {
                    showText("\u53bb\u627e\u56fd\u738b,\u56fd\u738b\u5934\u9876\u6709\u611f\u53f9\u53f7\u7684\u6807\u8bb0,\u611f\u53f9\u53f7\u8868\u793a\u4ed6\u6709\u4efb\u52a1\u8981\u7ed9\u60a8,\u60a8\u53ef\u4ee5\u8ddf\u4ed6\u5bf9\u8bdd\u6765\u83b7\u5f97\u4efb\u52a1");
                    hideTalkDialog();
                    needsRedraw = true;
                    actors[0].setVisible(true);
                    return;
                }
                // Dialog 6000 accepts quest 6. The second member is placed 16 px left of the
                // leader, shown with sprite frame 3 and made to follow. Items 133 and 135 go into
                // slots 2 and 3 and their stats are added.
                if (talkDialog.isFinished(6000)) {
                    panels[3].accept(new Quest(6));
                    if (actors[1] != null) {
                        actors[1].x = actors[0].x - 16;
                        actors[1].y = actors[0].y;
                        actors[1].getSprite().setFrame(3);
                        actors[1].setLeader(actors[0]);
                    }
                    actors[1].setSlot(2, 133);
                    actors[1].addStats(panels[0].getItem(133));
                    actors[1].setSlot(3, 135);
                    actors[1].addStats(panels[0].getItem(135));
                    Actor.setFlag(6, (byte) 1);
                    showText("\u5e2e\u52a9\u5e0c\u5c14\u74e6\u5a1c\u65af\u6253\u8d25\u72d7\u5934\u4eba,\u593a\u56de20\u7bb1\u9ad8\u7b49\u7cbe\u7075\u7684\u8d27\u7269,\u5e76\u9001\u5230\u6d1b\u4e39\u4f26,\u72d7\u5934\u4eba\u5c31\u5728\u963f\u52a0\u66fc\u5fb7\u5de6\u8fb9\u7684\u72d7\u5934\u4eba\u8425\u5730");
                    return;
                }
                // Dialog 7000 makes the second member stop following and hide, and the HUD moves
                // to the next slot. Then quest 7 is accepted.
                if (talkDialog.isFinished(7000)) {
                    if (actors[1] != null) {
                        actors[1].setLeader(null);
                        actors[1].setVisible(false);
                        hud.selectNextSlot();
                    }
                    panels[3].accept(new Quest(7));
                    showText("\u5e0c\u5c14\u74e6\u5a1c\u65af\u7684\u751f\u547d\u5371\u5728\u65e6\u5915,\u9700\u8981\u4f60\u9a6c\u4e0a\u53bb\u6536\u96c6\u72d7\u5934\u4eba\u7684\u6cd5\u6756\u788e\u7247\u6765\u9a71\u9664\u9b54\u6cd5,\u53ea\u6709\u8fd9\u6837\u624d\u80fd\u89e3\u6bd2,\u72d7\u5934\u4eba\u5c31\u5728\u963f\u52a0\u66fc\u5fb7\u7684\u66f4\u5de6\u8fb9,\u5feb\u53bb\u5427!");
                    return;
                }
                if (talkDialog.isFinished(7005)) {
                    showText("\u4e2d\u6bd2\u4e8b\u4ef6\u7684\u6559\u8bad\u5f88\u6df1\u523b,\u4e3a\u4e86\u4e0d\u65f6\u4e4b\u9700\u5e94\u8be5\u51c6\u5907\u4e00\u4e9b\u836f\u5242,\u60a8\u73b0\u5728\u53ef\u4ee5\u53bb\u627e\u65c1\u8fb9\u7684\u6cd5\u62c9\u5c3c\u5c14,\u4ed6\u6709\u5f88\u591a\u5404\u79cd\u5404\u6837\u7684\u836f\u5242!");
                    return;
                }
                // Dialog 11000 starts the fight against 10019 and accepts quest 11. That fight's
                // result hides the effect sprite in updateGame.
                if (talkDialog.isFinished(11000)) {
                    hideTalkDialog();
                    startBattle(buildEnemyGroup(10019, -1, -1, 1), true);
                    panels[3].accept(new Quest(11));
                    return;
                }
                if (talkDialog.isFinished(11003)) {
                    hideTalkDialog();
                    state = 30;
                    panels[3].accept(new Quest(11));
                    return;
                }
                // Dialog 17102 removes the third member, accepts quest 18 and opens the story. It
                // also sets flag 42, which enables the event 69 item in handleKey.
                if (talkDialog.isFinished(17102)) {
                    actors[2] = null;
                    hud.selectNextSlot();
                    hideTalkDialog();
                    panels[3].accept(new Quest(18));
                    try {
                        showStory(Image.createImage("/ResCGame/tc.png"),
                                "\u963f\u5c14\u8428\u65af\u5185\u5fc3\u5145\u6ee1\u4e86\u4ec7\u6068\uff0c\u4ed6\u6df1\u77e5\uff0c\u5929\u707e\u519b\u7684\u6e90\u5934\u5c31\u662f\u88ab\u611f\u67d3\u7684\u6d3b\u4eba\uff0c\u6240\u4ee5\u4ed6\u505a\u4e86\u975e\u5e38\u8270\u96be\u7684\u51b3\u5b9a\u2014\u2014\u6d17\u57ce\uff01\u4ed6\u8981\u4eb2\u624b\u6740\u6b7b\u6240\u6709\u88ab\u761f\u75ab\u611f\u67d3\u7684\u6d3b\u4eba\uff0c\u8fd9\u65f6\u5019\u7684\u963f\u5c14\u8428\u65af\u5c31\u50cf\u4e00\u5934\u55dc\u8840\u7684\u91ce\u517d\uff0c\u6ca1\u6709\u4eba\u80fd\u62e6\u5f97\u4f4f\u4ed6\uff01\u5c31\u8fde\u4ed6\u7684\u6069\u5e08\u4e4c\u745f\u5c14\u90fd\u6ca1\u80fd\u8bf4\u670d\u4ed6\uff01\u4ed6\u8ff7\u5931\u4e86\uff1f\u4ed6\u5815\u843d\u4e86\uff1f");
                    } catch (IOException e) {
                        System.out.println("\u5c60\u57ce\u5267\u60c5\u56fe\u7247");
                        e.printStackTrace();
                    }
                    Actor.setFlag(42, (byte) 1);
                    Actor.setUnitState(0, 1, true, world);
                    return;
                }
                if (talkDialog.isFinished(18001)) {
                    actors[2].setLeader(actors[1]);
                    hideTalkDialog();
                    showText("(*\u6765\u5427\uff01\u963f\u5c14\u8428\u5c14\uff0c\u6700\u5f3a\u5927\u7684\u529b\u91cf\u5c31\u5728\u53ec\u5524\u7740\u4f60\uff0c\u4f60\u53ea\u9700\u8981\u7ee7\u7eed\u5f80\u524d\u8d70\u5c31\u53ef\u4ee5\u4e86\uff01\u6211\u4f1a\u8ba9\u4f60\u5f3a\u5927\uff0c\u6211\u4f1a\u7ed9\u4f60\u624b\u5203\u4ec7\u4eba\u7684\u673a\u4f1a\uff01*)\u8981\u5230\u8fbe\u6781\u5317\u4e4b\u5730\uff0c\u5fc5\u987b\u53bb\u627e\u7687\u57ce\u7801\u5934\u7684\u8239\u957f\uff0c\u53ea\u6709\u4ed6\u80fd\u5e26\u4f60\u53bb\u6781\u5317\u4e4b\u5730\uff01");
                    Actor.setFlag(42, (byte) 1);
                    return;
                }
                if (talkDialog.isFinished(18003)) {
                    hideTalkDialog();
                    startBattle(buildEnemyGroup(10099, -1, -1, 1), true);
                    return;
                }
                if (talkDialog.isFinished(20004)) {
                    hideTalkDialog();
                    startBattle(buildEnemyGroup(10022, -1, -1, 1), true);
                    return;
                }
                if (talkDialog.isFinished(21000)) {
                    hideTalkDialog();
                    panels[3].accept(new Quest(21));
                    showText("\u6069\u5361\u7279\u5e9f\u589f\u5c31\u5728\u9ed1\u6697\u4e4b\u95e8\u7684\u5de6\u8fb9\uff0c\u6cbf\u7740\u8def\u8d70\u5e94\u8be5\u80fd\u627e\u5230\u4e9b\u4fe1\u4f7f\u7684\u8e2a\u8ff9\uff01");
                    Actor.setFlag(26, (byte) 1);
                    return;
                }
                if (talkDialog.isFinished(21004)) {
                    hideTalkDialog();
                    startBattle(buildEnemyGroup(19, 19, 19, 3), true);
                    return;
                }
                if (talkDialog.isFinished(22000)) {
                    hideTalkDialog();
                    panels[3].accept(new Quest(22));
                    world.setUnitActive(0, false);
                    showText("\u9274\u4e8e\u65f6\u95f4\u7d27\u8feb\uff0c\u8fd8\u662f\u5feb\u70b9\u56de\u53bb\u9001\u4fe1\u5427\uff01(*\u4f60\u5b8c\u5168\u6ca1\u6709\u5fc5\u8981\u6d6a\u8d39\u65f6\u95f4\u5728\u4ed6\u4eec\u8eab\u4e0a\uff01*)");
                    return;
                }
                if (talkDialog.isFinished(24004)) {
                    hideTalkDialog();
                    startBattle(buildEnemyGroup(10009, -1, -1, 1), true);
                    return;
                }
                if (talkDialog.isFinished(25004)) {
                    hideTalkDialog();
                    startBattle(buildEnemyGroup(10018, -1, -1, 1), true);
                    return;
                }
                if (talkDialog.isFinished(29004)) {
                    hideTalkDialog();
                    startBattle(buildEnemyGroup(10012, -1, -1, 1), true);
                    return;
                }
                // Dialog 30000 accepts quest 30, switches off unit 0 on this map and sets flag 40.
                if (talkDialog.isFinished(30000)) {
                    hideTalkDialog();
                    panels[3].accept(new Quest(30));
                    world.setUnitActive(0, false);
                    showText("\u4ece\u963f\u5361\u739b\u7684\u4fe1\u606f\u5f97\u77e5\uff0c\u4f60\u62e5\u6709\u4e86\u4f20\u8bf4\u4e2d\u7684\u795e\u5668\u2014\u971c\u4e4b\u54c0\u4f24\uff0c\u8fd9\u5c31\u76f8\u5f53\u4e8e\u62e5\u6709\u4e86\u51fb\u8d25\u4f0a\u5229\u4e39\u7684\u80fd\u529b\uff01\u4f0a\u5229\u4e39\u5c31\u5728\u6697\u5f71\u5927\u5385\u540e\u9762\uff0c\u624b\u5203\u4ec7\u4eba\u7684\u65f6\u523b\u7ec8\u4e8e\u6765\u4e86\uff01");
                    Actor.setFlag(40, (byte) 1);
                    return;
                }
                if (talkDialog.isFinished(30004)) {
                    hideTalkDialog();
                    startBattle(buildEnemyGroup(10017, -1, -1, 1), true);
                    return;
                }
                if (talkDialog.isFinished(30005)) {
                    hideTalkDialog();
                    startBattle(buildEnemyGroup(10017, -1, -1, 1), true);
                    return;
                }
                if (talkDialog.isFinished(31000)) {
                    hideTalkDialog();
                    panels[3].accept(new Quest(31));
                    specialEffect.setVisible(false);
                    actors[0].useItem(talkDialog.getItem(657), world);
                    showText("\u6ca1\u60f3\u5230\u4f0a\u5229\u4e39\u6bd4\u60f3\u8c61\u7684\u8981\u5f3a\u5927\u7684\u591a\uff0c\u4e0d\u8fc7\u5e78\u8fd0\u7684\u662f\u5f97\u77e5\u4e86\u5bf9\u4ed8\u4f0a\u5229\u4e39\u7684\u65b9\u6cd5\uff01\u53ea\u8981\u53bb\u585e\u7eb3\u91cc\u5965\u6811\u6797\u627e\u5230\u534a\u795e\u5c31\u53ef\u4ee5\u4e86\uff01");
                    return;
                }
                // Dialog 32004 fights enemy 26 when randomInt(0, 100) is above 40. Otherwise it
                // gives item 312, shows the target enemy again and shows a message.
                if (talkDialog.isFinished(32004)) {
                    hideTalkDialog();
                    if (DataUtils.randomInt(0, 100) > 40) {
                        startBattle(buildEnemyGroup(26, -1, -1, 1), true);
                        return;
                    }
                    ((BackpackPanel) panels[0]).giveItem(312);
                    world.hideTargetEnemy(false);
                    showText("\u83b7\u5f97\u81ea\u7136\u9897\u7c92");
                    return;
                }
                if (talkDialog.isFinished(30003)) {
                    hideTalkDialog();
                    startBattle(buildEnemyGroup(10024, -1, -1, 1), true);
                    return;
                }
                // Dialog 30006 sets quest 30 to state 2 and shows the final story. Closing that
                // story opens the credits in closeStory. If the image fails to load, no story is
                // shown.
                if (talkDialog.isFinished(30006)) {
                    hideTalkDialog();
                    ((MissionPanel) panels[3]).setQuestState(30, 2);
                    try {
                        showStory(Image.createImage("/ResMovie/endCG.png"),
                                "\u591a\u5e74\u4e4b\u540e\uff0c\u5185\u5fc3\u7a7a\u865a\u7684\u963f\u5c14\u8428\u65af\u6e38\u8361\u5728\u4e00\u671b\u65e0\u8fb9\u7684\u6781\u5317\u4e4b\u5730\uff0c\u4ed6\u8d70\u904d\u4e86\u66fe\u7ecf\u4e0e\u5409\u5b89\u5a1c\u7684\u6240\u6709\u8db3\u8ff9\uff01\u8bd5\u56fe\u53bb\u8ffd\u5bfb\u66fe\u7ecf\u7684\u611f\u89c9\uff01\u6b63\u662f\u56e0\u6b64\u963f\u5c14\u8428\u65af\u7684\u81ea\u6211\u610f\u5fd7\u6162\u6162\u7684\u5f00\u59cb\u88ab\u6d88\u878d\uff0c\u76f4\u5230\u6700\u540e\u3002\u3002\u3002\u971c\u4e4b\u54c0\u4f24\u80dc\u5229\u4e86\uff0c\u5b83\u593a\u5f97\u4e86\u963f\u5c14\u8428\u65af\u8eaf\u58f3\u7684\u63a7\u5236\u6743\uff0c\u9020\u5c31\u4e86\u771f\u6b63\u7684\u5815\u843d\u738b\u5b50\uff01");
                        return;
                    } catch (IOException e) {
                        System.out.println("\u6e38\u620f\u7ed3\u675fCG");
                        e.printStackTrace();
                    }
                }
                break;
            // Each fire press shows the next HUD message, and the map returns once all have been
            // shown. Separately, quest 26 is accepted here whenever it is current and nothing is
            // pending.
            case 10:
                if (hud.isMessageDone()) {
                    state = 30;
                    needsRedraw = true;
                } else {
                    hud.nextMessage();
                }
                if (((MissionPanel) panels[3]).getCurrentId() == 26 && ((MissionPanel) panels[3]).getPending() == null) {
                    panels[3].accept(new Quest(26));
                }
                return;
            default:
                break;
        }
    }

    /** 显示提示文字 */
    private void showText(String text) {
        // Shows one HUD message in state 130 with subState 10. The leader stops and the NPC dialog
        // closes, and fire leaves the message.
        stopActor(actors[0]);
        hud.showMessage(text);
        subState = 10;
        state = 130;
        talkDialog.setActive(false);
    }

    /**
     * Adds the battle's reward count of the given item to the bag.
     */
    private void giveBattleReward(int itemId) {
        ((BackpackPanel) panels[0]).addItems(itemId, battleScreen.getRewardCount());
    }

    /** 发放物品, 背包已满或无物品时推进任务状态 */
    private void advanceQuest(int itemId, int questId) {
        // With itemId -1, the quest moves straight to state 2. With an item, the state changes
        // only when giveItem fails. For example, advanceQuest(-1, 9) sets quest 9 to state 2.
        if (itemId == -1 || !((BackpackPanel) panels[0]).giveItem(itemId)) {
            ((MissionPanel) panels[3]).setQuestState(questId, 2);
        }
    }

    /**
     * Like checkBattleQuest, but matches a single enemy id anywhere in the last battle instead of
     * a whole group.
     */
    private Quest checkBattle(int enemyId, int questId) {
        Quest quest = ((MissionPanel) panels[3]).findQuest(questId);
        if (battleScreen.isEnemy(enemyId) && quest != null) {
            return quest;
        }
        return null;
    }

    /** 上一场战斗的敌人与 enemyIds 相符且任务存在时返回该任务 */
    public final Quest checkBattleQuest(int[] enemyIds, int questId) {
        // The quest is looked up first. It is returned only when the last battle's group matches
        // enemyIds, otherwise null.
        Quest quest = ((MissionPanel) panels[3]).findQuest(questId);
        if (battleScreen.isEnemyGroup(enemyIds) && quest != null) {
            return quest;
        }
        return null;
    }

    /**
     * Clears all four movement directions. A null slot, such as a member who has not joined yet,
     * is ignored.
     */
    private static void stopActor(Actor actor) {
        if (actor != null) {
            actor.stopMoving(false, false, false, false);
        }
    }

    /** 把背包物品数量同步到任务面板 */
    private void syncQuestItems() {
        ((MissionPanel) panels[3]).clearItemCounts();
        // Counts are cleared and then added per bag slot, so an item spread over several slots
        // adds up to one total.
        for (int i = 0; i < ((BackpackPanel) panels[0]).getItemCount(); i++) {
            ((MissionPanel) panels[3]).addItemCount(((BackpackPanel) panels[0]).getIdAt(i), ((BackpackPanel) panels[0]).getCountAt(i));
        }
    }

    /**
     * Ticks the NPC dialog with the frame counter. It is skipped before initTalkDialog has created
     * the dialog.
     */
    private void updateDialog() {
        if (talkDialog != null) {
            talkDialog.tick(frameCounter);
        }
    }

    /**
     * The third member is updated only when the second exists.
     */
    private void updateActors() {
        actors[0].update(world);
        if (actors[1] != null) {
            actors[1].update(world);
            if (actors[2] != null) {
                actors[2].update(world);
            }
        }
    }

    /**
     * Ticks the skill panel with the frame counter. It runs in state 40 and while a battle runs.
     */
    private void updateSkillPanel() {
        panels[4].tick(frameCounter);
    }

    /** 进入加载界面并在后台准备战斗 */
    private void startBattle(int[] enemyIds, boolean unused) {
        // Starting a battle always goes through the loading screen with pendingState 80. The
        // boolean argument is not read. The loader thread starts the battle with the given enemy
        // array, so the shared buffer from buildEnemyGroup must not be refilled before the loader
        // has read it.
        progress = 1;
        // Entering state 20 makes renderScene show the loading bar until the battle loader is
        // done.
        state = 20;
        pendingState = 80;
        musicPlayer.setEnabled(false);
        System.gc();
        new BattleLoader(this, enemyIds, true).start();
        ((MissionPanel) panels[3]).onBattleStart();
    }

    /**
     * Returns the current state code.
     */
    public final int getState() {
        return state;
    }

    /** 推进加载进度(最大 30) */
    public static void advanceProgress() {
        // The counter is capped at 30, the value renderScene waits for before it leaves the
        // loading screen.
        if (++progress >= 30) {
            progress = 30;
        }
    }

    /**
     * Only the leader is created here. The other two slots stay null until quests 5 and 10 fill
     * them.
     */
    static void initActors(GameEngine game) {
        game.actors = new Actor[3];
        advanceProgress();
        game.actors[0] = new Actor(0, game);
    }

    /**
     * Builds the world map, raising the progress counter before and after.
     */
    static void initWorld(GameEngine game) {
        advanceProgress();
        game.world = new GameMap(16, game);
        advanceProgress();
    }

    /**
     * Builds the five panels in their fixed index order and the shop, raising the progress counter
     * between each step.
     */
    static void initPanels(GameEngine game) {
        advanceProgress();
        game.panels = new NumericScreen[5];
        advanceProgress();
        game.panels[0] = new BackpackPanel(game);
        advanceProgress();
        game.panels[1] = new MapPanel(game);
        advanceProgress();
        game.panels[2] = new RoleAttributeView(game);
        advanceProgress();
        game.panels[3] = new MissionPanel(game);
        advanceProgress();
        game.panels[4] = new SkillPanel();
        advanceProgress();
        game.shopScreen = new ShopScreen(game);
        advanceProgress();
    }

    /**
     * Fills the table that applyRightMenuChoice reads, one code for each right menu row.
     */
    static void initStateTable(GameEngine game) {
        advanceProgress();
        game.stateTable = new int[3];
        advanceProgress();
        game.stateTable[0] = 0;
        advanceProgress();
        game.stateTable[1] = 10;
        advanceProgress();
        advanceProgress();
        game.stateTable[2] = 30;
        advanceProgress();
    }

    /**
     * Builds the intro screen that loading enters when started is false.
     */
    static void initIntroScreen(GameEngine game) {
        advanceProgress();
        game.introScreen = new IntroScreen(game);
        advanceProgress();
    }

    /**
     * Builds the route map used in state 60.
     */
    static void initPlaneMap(GameEngine game) {
        advanceProgress();
        game.planeMap = new PlaneMap(game);
        advanceProgress();
    }

    /**
     * Builds the reward panel that some NPC kinds open instead of a shop.
     */
    static void initRewardPanel(GameEngine game) {
        advanceProgress();
        advanceProgress();
        game.rewardPanel = new RewardPanel(game);
        advanceProgress();
    }

    /**
     * Restores from saveData only when started is true. A new game keeps the freshly built
     * objects.
     */
    static void loadSaveIfStarted(GameEngine game) {
        if (game.started) {
            advanceProgress();
            game.saveData.restoreState(game.actors, game.world, (BackpackPanel) game.panels[0], (MissionPanel) game.panels[3],
                    game.planeMap, game);
            advanceProgress();
        }
    }

    /**
     * Builds the NPC dialog. Until this has run, the null-checked dialog calls in this class do
     * nothing.
     */
    static void initTalkDialog(GameEngine game) {
        advanceProgress();
        game.talkDialog = new TalkDialog(game);
        advanceProgress();
    }

    /**
     * Drops the title menu, so the title's paint and update are skipped from then on.
     */
    static void clearTitleMenu(GameEngine game) {
        game.titleMenu = null;
    }

    /**
     * Marks loading as done for renderScene, which clears the flag again once it has switched
     * state.
     */
    static void setSceneReady(GameEngine game, boolean ready) {
        game.sceneReady = true;
    }

    /**
     * Opens a text-only story. With no image, the text box starts at y 0 and uses the full height.
     */
    static void showSceneText(GameEngine game, Image image, String text) {
        game.showStory(null, text);
    }

    /**
     * Lets package classes read the current state.
     */
    static int getStateOf(GameEngine game) {
        return game.state;
    }

    /**
     * Clears the story text so paintStory stops painting and scrolling it.
     */
    static void clearTextBox(GameEngine game, ScrollText text) {
        game.storyText = null;
    }

    /**
     * Clears the story image so paintStory draws only the text.
     */
    static void clearStoryImage(GameEngine game, Image image) {
        game.storyImage = null;
    }

    /**
     * Lets package classes drop every game object, as the return to the title does.
     */
    static void releaseResourcesOf(GameEngine game) {
        game.releaseResources();
    }

    /**
     * Removes the overlay screen, which stops its updates, key handling and painting.
     */
    static void clearSubScreen(GameEngine game, Screen screen) {
        game.subScreen = null;
    }

    /**
     * Lets package classes draw the story layout with their own soft key labels.
     */
    static void paintStoryOf(GameEngine game, Graphics graphics, String leftText, String rightText) {
        game.paintStory(graphics, leftText, rightText);
    }

    /** 当前地图对应的战斗背景地图编号 */
    static int battleMapId(GameEngine game) {
        // Map id picks the battle backdrop map. Maps not listed return 0.
        switch (game.world.getMapId()) {
            // For example, maps 3, 5, 9, 16, 22 and 33 all share backdrop 101.
            case 0:
            case 12:
                return 100;
            case 1:
            case 13:
                return 105;
            case 3:
            case 5:
            case 9:
            case 16:
            case 22:
            case 33:
                return 101;
            case 6:
            case 15:
            case 25:
                return 102;
            case 26:
                return 107;
            case 29:
            case 32:
                return 104;
            case 35:
                return 103;
            case 37:
            case 40:
                return 106;
            case 42:
                return 108;
            default:
                return 0;
        }
    }
}
