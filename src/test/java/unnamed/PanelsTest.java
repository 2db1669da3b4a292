package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/**
 * Issue 5: the bag, the shop, the medal exchange, the equipment screen and the skill panel. Set-up
 * (gold, items, a second member, the party's place, quest states) uses the program's own calls and
 * is marked so; each job then runs through the keys.
 */
public class PanelsTest {

    private Emulator emu;

    @After
    public void tearDown() {
        if (emu != null) {
            emu.stop();
        }
    }

    // ---------------------------------------------------------------- the jobs

    @Test
    public void bagFromTheLeftMenuMovesOverItemsAndUsesAPotionOnTheShownMember() throws Exception {
        // A new game starts with 15 gold, the base for every gold sum in these tests.
        emu = Emulator.newGame();
        Actor second = emu.joinSecondMember();
        second.hpCounter.setCurrent(10); // set-up: the second member is hurt
        bag().addItems(201, 2); // set-up
        // The leader's health is kept to show that the potion went to the shown member and not to
        // the leader.
        int leaderHp = emu.game.actors[0].hpCounter.getCurrent();
        openBag();
        emu.release('O'); // the HUD shows the next member, who uses the item
        assertEquals(1, emu.game.hud.getSelectedSlot());
        // -4 moves the bag cursor to the next key and -3 moves it back.
        emu.tap(-4);
        assertEquals(1, bag().getCurrentKey());
        emu.tap(-3);
        assertEquals(0, bag().getCurrentKey());
        fire(2); // item menu, "use"
        // The second member was set to 10, so the potion adds 50 here.
        assertEquals(60, second.hpCounter.getCurrent());
        assertEquals(leaderHp, emu.game.actors[0].hpCounter.getCurrent());
        // Two were added and one was used.
        assertEquals(1, bag().getCountById(201));
    }

    @Test
    public void aFullBagOpensByItselfAtAHandIn() throws Exception {
        emu = Emulator.newGame();
        MissionPanel quests = (MissionPanel) emu.game.panels[3];
        quests.accept(new Quest(1)); // set-up: quest 1 (the king's) is done and waits for its hand-in
        quests.setQuestState(1, 2);
        // Twenty entries count as a full bag in these tests.
        fillBag(20); // set-up
        moveTo(0, 7, 8); // below the king
        // The hand-in with a full bag leaves the map for the panel state 40 instead of handing in.
        emu.tap(-5);
        assertEquals(40, emu.game.getState());
        assertTrue(bag().isActive());
        assertTrue(bag().hasFocus());
    }

    @Test
    public void aTeleportScrollFromTheBagTakesThePartyToItsTown() throws Exception {
        emu = Emulator.newGame();
        bag().addItems(205, 1); // set-up
        openBag();
        fire(2);
        // State 30 is the map: the scroll closes the bag and moves the party to map 2.
        assertEquals(30, emu.game.getState());
        assertFalse(bag().isActive());
        assertEquals(2, emu.game.world.getMapId());
        assertEquals(0, bag().getCountById(205));
    }

    @Test
    public void theFourParticlesCombineIntoTheElementStone() throws Exception {
        emu = Emulator.newGame();
        bag().addItems(312, 1); // set-up: one particle alone
        openBag();
        fire(2);
        // A particle on its own does not combine and stays in the bag.
        assertEquals(1, bag().getItemCount());
        assertEquals(312, bag().getIdAt(0));
        // The other three are added on the display's thread, and settle comes before the next key
        // so they are in the bag when it is read.
        Display.getDisplay(emu.midlet).callSerially(() -> {
            for (int id = 313; id <= 315; id++) {
                bag().addItems(id, 1); // set-up: the other three
            }
        });
        emu.settle();
        emu.tap(-4); // any of the four
        fire(2);
        // The four entries become one entry of 316.
        assertEquals(1, bag().getItemCount());
        assertEquals(316, bag().getIdAt(0));
    }

    @Test
    public void theBagDropsTheQuantityTypedWithTheDigitKeys() throws Exception {
        emu = Emulator.newGame();
        bag().addItems(201, 12); // set-up
        openBag();
        // One fire opens the item menu, which starts at "use".
        fire(1);
        emu.tap(-2); // the menu's second entry: drop
        fire(1); // quantity entry
        emu.tap('5');
        fire(1);
        // 12 - 5 = 7; dropping pays nothing, so gold stays at 15.
        assertEquals(7, bag().getCountById(201));
        assertEquals(15, bag().getMoney());
    }

    @Test
    public void buyingFromTheShopPaysPriceTimesQuantity() throws Exception {
        emu = Emulator.newGame();
        bag().addGold(485); // set-up
        openShop();
        assertTrue(shop().hasFocus());
        assertEquals(20, Emulator.field(bag(), "actionKind"));
        fire(2); // potion 201 at 20: menu, quantity entry
        emu.tap('1');
        emu.tap('5');
        fire(1);
        assertEquals(15, bag().getCountById(201));
        // 485 + 15 = 500 gold, less 15 potions at 20, leaves 200.
        assertEquals(500 - 15 * 20, bag().getMoney());
    }

    @Test
    public void sellingFromTheBagPaysAThirdOfThePrice() throws Exception {
        emu = Emulator.newGame();
        bag().addItems(110, 1); // set-up: a sword of price 100
        openShop();
        // Four downs pass the shop's rows and hand the focus to the bag.
        for (int i = 0; i < 4; i++) {
            emu.tap(-2);
        }
        assertFalse(shop().hasFocus());
        assertTrue(bag().hasFocus());
        fire(2);
        assertEquals(0, bag().getItemCount());
        // 100 / 3 rounds down to 33, added to the starting 15.
        assertEquals(15 + 33, bag().getMoney());
    }

    @Test
    public void medalsBuyRewardsAtTheHighGuard() throws Exception {
        emu = Emulator.newGame();
        bag().addItems(170, 12); // set-up
        moveTo(0, 8, 18); // below NPC 2
        openFunction();
        assertTrue(rewards().isActive());
        // The exchange's money is the number of medals held, 12 of item 170.
        assertEquals(12, rewards().getMoney());
        emu.tap(-4);
        emu.tap(-4); // iron sword 110: 3 medals
        fire(2);
        emu.tap(-3);
        emu.tap(-3); // potion 201: 1 medal
        fire(2); // menu, quantity entry
        emu.tap('4');
        fire(1);
        assertEquals(1, bag().getCountById(110));
        assertEquals(4, bag().getCountById(201));
        // One sword at 3 and four potions at 1 spend 7 medals, leaving 5, the same as the
        // exchange's money.
        assertEquals(12 - 3 - 4, bag().getCountById(170));
        assertEquals(5, rewards().getMoney());
        // Releasing -7 closes the exchange and returns to the map.
        emu.release(-7);
        assertEquals(30, emu.game.getState());
        assertFalse(rewards().isActive());
    }

    @Test
    public void equipmentEquipsSwapsUnequipsAndSwitchesMembers() throws Exception {
        emu = Emulator.newGame();
        emu.joinSecondMember();
        bag().addItems(110, 1); // set-up
        bag().addItems(109, 1); // set-up
        Actor leader = emu.game.actors[0];
        int strength = leader.getStrength();
        emu.release('P');
        assertTrue(view().isActive());
        assertTrue(view().hasFocus());
        // The screen is drawn onto an offscreen image only to show that painting does not throw.
        view().paint(Image.createImage(320, 240).getGraphics()); // the portrait, slots and stats draw
        for (int i = 0; i < 3; i++) {
            emu.tap(-2); // past slot 2 into the bag
        }
        assertTrue(bag().hasFocus());
        fire(2); // equip 110 (slot 3, strength +2)
        assertTrue(view().hasItem(3));
        assertEquals(strength + 2, leader.getStrength());
        assertEquals(109, bag().getIdAt(0));
        fire(2); // 109 replaces it, 110 comes back to the bag
        assertEquals(110, bag().getIdAt(0));
        // 109 also gives +2, so the swap leaves strength unchanged.
        assertEquals(strength + 2, leader.getStrength());
        emu.tap(-1); // back to the slots, at slot 5
        // The first up lands on slot 5; the next two reach slot 3.
        emu.tap(-1);
        emu.tap(-1);
        fire(1); // slot 3's menu
        emu.tap(-2); // "unequip"
        fire(1);
        assertFalse(view().hasItem(3));
        assertEquals(strength, leader.getStrength());
        assertEquals(1, bag().getCountById(109));
        emu.release(-4); // next member
        assertEquals(1, emu.game.hud.getSelectedSlot());
        // The screen is drawn again for the second member.
        view().paint(Image.createImage(320, 240).getGraphics());
        emu.release('P');
        assertEquals(30, emu.game.getState());
        // -1 marks an empty equipment slot.
        assertEquals(-1, leader.getSlots()[3]);
    }

    @Test
    public void theSkillPanelShowsTheLeadersSkillsPageByPage() throws Exception {
        emu = Emulator.newGame();
        for (int id : new int[] {3, 8, 11, 13}) {
            // Four queued skills plus the one the leader starts with make five.
            emu.game.actors[0].queueAction(id, 0); // set-up: five skills, two pages
        }
        SkillPanel skills = (SkillPanel) emu.game.panels[4];
        emu.release('K');
        assertEquals(40, emu.game.getState());
        assertTrue(skills.isActive());
        emu.tap(-2);
        // The cursor counts across pages, so the next page puts it on index 4.
        assertEquals(1, skills.cursor);
        emu.tap(-4);
        assertEquals(1, skills.getPageIndex());
        assertEquals(4, skills.cursor);
        emu.tap(-3);
        assertEquals(0, skills.getPageIndex());
        emu.release('K');
        assertEquals(30, emu.game.getState());
        assertFalse(skills.isActive());
    }

    // ---------------------------------------------------------------- the rules they rest on

    @Test
    public void theShopTakesNothingWhenGoldIsShortOrTheBagIsFull() throws Exception {
        emu = Emulator.newGame();
        openShop();
        emu.tap(-4);
        emu.tap(-4);
        // The starting 15 gold is short of the sword's 100, so nothing is taken.
        emu.tap(-4); // sword 110 at 100, with 15 gold
        fire(2);
        assertEquals(0, bag().getItemCount());
        assertEquals(15, bag().getMoney());
        // The shop is closed here so that it can be reopened with a full bag.
        emu.release(-7);
        fillBag(20); // set-up
        bag().addGold(100); // set-up
        openShop();
        emu.tap(-3);
        emu.tap(-3);
        emu.tap(-3); // the reopened shop kept its cursor: back to potion 201 at 20
        fire(3); // menu, quantity entry, buy
        // 201 is already one of the twenty fill-ins. Its count stays at 1 and gold at 15 + 100, so
        // the buy was refused although its stack had room.
        assertEquals(1, bag().getCountById(201));
        assertEquals(115, bag().getMoney());
        assertTrue((Boolean) Emulator.field(bag(), "fullNotice"));
    }

    @Test
    public void quantitiesStopAtTwentyAndStacksHoldTwenty() throws Exception {
        emu = Emulator.newGame();
        bag().addGold(1000); // set-up
        openShop();
        fire(2);
        emu.tap('3');
        emu.tap('4');
        fire(1); // 34 becomes 20
        // The first stack is at 20, so the next five start a second entry.
        fire(2);
        emu.tap('5');
        fire(1);
        assertEquals(2, bag().getItemCount());
        assertEquals(20, bag().getCountAt(0));
        assertEquals(5, bag().getCountAt(1));
        // 1000 + 15 gold, less 25 potions at 20, leaves 515.
        assertEquals(1015 - 25 * 20, bag().getMoney());
    }

    @Test
    public void sellingStopsAtTheStackAndKeepsQuestItems() throws Exception {
        emu = Emulator.newGame();
        bag().addItems(202, 2); // set-up
        bag().addItems(313, 1); // set-up
        openShop();
        for (int i = 0; i < 4; i++) {
            emu.tap(-2);
        }
        fire(2);
        emu.tap('9');
        fire(1); // 9 asked, 2 held: 2 sold at 30 / 3
        assertEquals(0, bag().getCountById(202));
        assertEquals(15 + 2 * 10, bag().getMoney());
        fire(2); // the quest item now at the cursor stays
        assertEquals(1, bag().getCountById(313));
        assertEquals(15 + 2 * 10, bag().getMoney());
    }

    @Test
    public void theQuartermasterRefusesTooFewMedalsAndClosesOnAFullBag() throws Exception {
        emu = Emulator.newGame();
        bag().addItems(171, 4); // set-up
        fillBag(20); // set-up
        moveTo(35, 11, 5); // left of NPC 39
        openFunction();
        // The quartermaster's money is the count of item 171.
        assertEquals(4, rewards().getMoney());
        emu.tap(-4); // 319: 5 medals
        fire(2);
        // The refusal keeps the medals and leaves the panel open.
        assertEquals(4, rewards().getMoney());
        assertTrue(rewards().isActive());
        emu.tap(-3); // 111: 3 medals, but the bag is full
        fire(2);
        assertFalse(rewards().isActive());
        // The refusal with a full bag closes the panel but spends no medals.
        assertEquals(4, bag().getCountById(171));
        assertEquals(0, bag().getCountById(111));
    }

    @Test
    public void equipmentFromTheBagAloneOpensTheEquipmentScreen() throws Exception {
        emu = Emulator.newGame();
        bag().addItems(107, 1); // set-up
        openBag();
        fire(2);
        assertTrue(view().isActive());
        // Item 107 goes into slot 2, and the bag empties.
        assertTrue(view().hasItem(2));
        assertEquals(0, bag().getItemCount());
    }

    @Test
    public void equipmentRaisesTheSecondMembersHealthOnItsOwnScale() throws Exception {
        emu = Emulator.newGame();
        Actor second = emu.joinSecondMember();
        bag().addItems(110, 1); // set-up
        emu.release('O'); // the HUD shows the second member
        int health = second.hpCounter.getMax();
        int strength = second.getStrength();
        emu.release('P');
        for (int i = 0; i < 3; i++) {
            emu.tap(-2); // past slot 2 into the bag
        }
        fire(2); // equip 110 (strength +2)
        assertEquals(strength + 2, second.getStrength());
        // her health grows by 15 a point of strength, as at a level-up
        assertEquals(health + 30, second.hpCounter.getMax());
    }

    // ---------------------------------------------------------------- helpers

    private void fire(int times) {
        for (int i = 0; i < times; i++) {
            emu.tap(-5);
        }
    }

    /** Left menu, first row. */
    private void openBag() {
        // Releasing -6 opens the left menu; fire picks its first row.
        emu.release(-6);
        emu.tap(-5);
        assertEquals(40, emu.game.getState());
        assertTrue(bag().isActive());
    }

    /** Next to a shop NPC: fire for its menu, down to "function", fire. */
    private void openFunction() {
        emu.tap(-5);
        assertTrue(emu.game.hud.isNpcMenuVisible());
        // Down moves to the "function" entry of the NPC menu.
        emu.tap(-2);
        emu.tap(-5);
        assertEquals(40, emu.game.getState());
    }

    /** The merchant of Lordaeron (NPC 6): 201 202 205 110 111. */
    private void openShop() {
        moveTo(2, 6, 4);
        openFunction();
        assertTrue(shop().isActive());
    }

    /**
     * Set-up: puts the leader on a map tile with the program's own move (as a teleport does), while
     * the loop idles in state 70 (which neither updates nor paints the map), then waits until the
     * leader stands next to the NPC there.
     */
    private void moveTo(int map, int row, int col) {
        emu.place(map, row, col);
        // The leader's arrival is waited for, because keys before it would reach the map and not
        // the NPC.
        emu.waitFor("next to the NPC", () -> emu.game.world.nextToNpc && emu.game.world.nearbyNpc != null);
    }

    /** Set-up: different items until the bag holds n entries. */
    private void fillBag(int n) {
        // n must be reachable with these twenty ids. Ids already in the bag only stack and add no
        // entry, so each such id takes one from the list.
        int[] ids = {106, 107, 108, 109, 110, 133, 135, 205, 652, 654, 657, 659, 660, 661, 308, 316, 319, 320, 201, 202};
        for (int i = 0; bag().getItemCount() < n; i++) {
            bag().addItems(ids[i], 1);
        }
    }

    private BackpackPanel bag() {
        return (BackpackPanel) emu.game.panels[0];
    }

    private ShopScreen shop() {
        // The shop and the exchange are private fields of the engine, read by reflection.
        return (ShopScreen) Emulator.field(emu.game, "shopScreen");
    }

    private RewardPanel rewards() {
        return (RewardPanel) Emulator.field(emu.game, "rewardPanel");
    }

    private RoleAttributeView view() {
        return (RoleAttributeView) emu.game.panels[2];
    }
}
