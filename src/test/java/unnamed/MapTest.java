package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The field map (issue 4): walking, exits, NPCs and their menu, flight, teleports, HUD shortcuts. */
public class MapTest {

    private static byte[] newGameFlags;
    private Emulator emu;
    private GameEngine game;

    @Before
    public void newGame() throws Exception {
        emu = Emulator.newGame();
        game = emu.game;
        // The map unlock flags are static and outlive a game in this JVM: each test starts with
        // those of a fresh game.
        if (newGameFlags == null) {
            newGameFlags = Actor.getMapFlags().clone();
        }
        // Must come after Emulator.newGame, because the static flags still hold whatever the
        // previous test set.
        Actor.setMapFlags(newGameFlags);
    }

    @After
    public void stop() {
        emu.stop();
    }

    // ------------------------------------------------------------------ walking

    @Test
    public void arrowKeysAndLetterAliasesWalkTheLeaderAndScrollTheView() {
        Actor hero = game.actors[0];
        int x = hero.getMapX();
        int y = hero.getMapY();
        int viewY = game.world.y;
        // Held until the view scrolls up, which proves both the walk and the scroll.
        hold(-1, () -> game.world.y < viewY);
        assertTrue(hero.getMapY() < y);
        assertEquals(x, hero.getMapX());
        int stoppedAt = hero.getMapY();
        // Five frames (200 ms) after the release, the leader must not have moved.
        emu.frames(5);
        assertEquals("release stops the walk", stoppedAt, hero.getMapY());

        // Each row is the key, then the expected sign of the x and y change; lower and upper case
        // are both tried.
        int[][] aliases = {{'a', -1, 0}, {'D', 1, 0}, {'x', 0, 1}, {'W', 0, -1}};
        for (int[] alias : aliases) {
            int ax = hero.getMapX();
            int ay = hero.getMapY();
            hold(alias[0], () -> hero.getMapX() != ax || hero.getMapY() != ay);
            // Only the direction is compared, because how far a hold walks depends on timing.
            assertEquals((char) alias[0] + " x", Integer.signum(alias[1]), Integer.signum(hero.getMapX() - ax));
            assertEquals((char) alias[0] + " y", Integer.signum(alias[2]), Integer.signum(hero.getMapY() - ay));
        }
    }

    @Test
    public void followersTrailTheLeader() {
        // The second member joins as quest 5 and dialog 6000 make it join (program's own calls).
        game.setState(50);
        // Linked under state 50, so the loop does not run the map while the second member is being
        // added.
        game.actors[1] = new Actor(1, game);
        game.actors[1].setVisible(true);
        game.actors[1].setLeader(game.actors[0]);
        game.setState(30);
        Actor hero = game.actors[0];
        Actor follower = game.actors[1];
        int x = hero.getMapX();
        assertEquals(x, follower.getMapX());
        // 40 pixels is two and a half 16-pixel tiles, enough for the follower to move while
        // staying behind.
        hold(-4, () -> hero.getMapX() >= x + 40);
        assertEquals(hero.getMapY(), follower.getMapY());
        assertTrue("follower moved", follower.getMapX() > x);
        assertTrue("follower stays behind", follower.getMapX() < hero.getMapX());
        assertEquals(3, follower.facing);
    }

    @Test
    public void wallsAndNpcTilesStopTheWalk() {
        Actor hero = game.actors[0];
        // the left border wall (column 0)
        hold(-3, () -> false, 40);
        // 40 frames of left is enough to reach the wall. x 16 is column 1, just right of the wall
        // in column 0.
        assertEquals(16, hero.getMapX());
        // the king stands at tile (8, 6); the tile under him blocks
        Npc king = unit(3);
        // Placed three rows below the king, the walk up stops 20 pixels below the top of his tile.
        // For tileY 6 that is 6 × 16 + 20 = 116.
        emu.place(0, king.tileY + 3, king.tileX);
        hold(-1, () -> false, 25);
        assertEquals((king.tileY << 4) + 20, hero.getMapY());
        assertEquals(king.tileX << 4, hero.getMapX());
    }

    @Test
    public void anExitLeadsToTheNextMapThroughTheSlideTransition() {
        // Quest 3 opens the way north (program's own call, as its acceptance does).
        Actor.setFlag(2, (byte) 1);
        Actor hero = game.actors[0];
        // Read before the walk, so the difference is the first-visit bonus: 5 × map 2 = 10.
        int exp = hero.expCounter.getCurrent();
        // x 184 lies in column 11, where holding up reaches the way north.
        hold(-4, () -> hero.getMapX() >= 184);
        // Up stays held through the transition. The leader keeps walking after arriving, so only a
        // range of rows is checked.
        emu.press(-1);
        emu.waitFor("transition", () -> game.world.transitionState == 1);
        emu.waitFor("map 2", () -> mapId() == 2);
        emu.release(-1);
        emu.waitFor("transition ends", () -> game.world.transitionState == 0);
        assertEquals("洛丹伦", game.world.getTitle());
        assertEquals("洛丹伦", hudMessage());
        assertEquals("first visit: 5 exp a map number", exp + 10, hero.expCounter.getCurrent());
        // arrives at the lower door of map 2 (row 12, column 12), walking on while up is held
        assertEquals(12, hero.getMapX() / 16);
        assertTrue(hero.getMapY() / 16 >= 10 && hero.getMapY() / 16 <= 12);
    }

    @Test
    public void aLockedExitRefusesAndKeepsTheMap() {
        Actor hero = game.actors[0];
        hold(-4, () -> hero.getMapX() >= 184);
        // Without flag 2 the same walk north is refused. y under 32 is rows 0 and 1, and the map
        // and transition stay unchanged.
        hold(-1, () -> hero.getMapY() < 32);
        emu.frames(10);
        assertEquals(0, mapId());
        assertEquals(0, game.world.transitionState);
        assertEquals("你现在还不能这么做!", hudMessage());
    }

    @Test
    public void theMazeTrapsSendTheLeaderBackToItsStart() {
        emu.place(43, 4, 10);
        Actor hero = game.actors[0];
        // Walking down from the placed row until y is 32: the trap puts the leader at x 128, y 32,
        // which is column 8, row 2.
        hold(-2, () -> hero.getMapY() == 32);
        assertEquals(128, hero.getMapX());
        assertEquals("触动机关，传回原点！", Emulator.field(game.hud, "floatingText"));
    }

    @Test
    public void anInstanceIsEnteredAtItsBorderWithFire() {
        // On map 2 next to its left door, which leads to instance 12 (flag set as quest 10 would).
        Actor.setFlag(12, (byte) 1);
        // In these tests each flag set has the same number as the map it opens: 2, 12, 29, 32 and
        // 42.
        emu.place(2, 9, 5);
        Actor hero = game.actors[0];
        // x under 48 is column 2 or less, on the instance border where the HUD offers entry.
        hold(-3, () -> hero.getMapX() < 48);
        emu.frames(10);
        assertEquals("副本区域,中心键进入", hudMessage());
        assertEquals(2, mapId());
        emu.tap(-5);
        emu.waitFor("instance map 12", () -> mapId() == 12);
    }

    // ------------------------------------------------------------------ NPCs

    @Test
    public void npcMenuTalksOpensTheFunctionOrCloses() {
        Npc inn = unit(22);
        standBelow(inn);
        emu.tap(-5);
        assertTrue("menu opens", game.hud.isNpcMenuVisible());
        // walking is blocked while the menu is open
        int x = game.actors[0].getMapX();
        // While the menu is open, the two taps down move its selection to entry 2 (close) instead
        // of walking.
        emu.tap(-2);
        emu.tap(-2);
        assertEquals(x, game.actors[0].getMapX());
        assertEquals(2, game.hud.getNpcMenuIndex());
        emu.tap(-5);
        assertFalse("close", game.hud.isNpcMenuVisible());
        assertEquals(-1, dialogId());

        // Reopening resets the selection to entry 0, talk.
        emu.tap(-5);
        assertEquals(0, game.hud.getNpcMenuIndex());
        emu.tap(-5);
        assertFalse(game.hud.isNpcMenuVisible());
        emu.waitFor("talk", () -> dialogId() == 122000);

        emu.tap(-1);
        emu.tap(-5);
        emu.tap(-2);
        emu.tap(-5);
        assertEquals("inn function: the save screen", 125, game.getState());
    }

    @Test
    public void aStoryPictureShowsAndTheRightSoftKeyClosesIt() {
        // Quests 1 to 8 done: Uther offers quest 9 (the quest log's own position, as a save restores it).
        missions().setSelectedIndex(8);
        standBelow(unit(1));
        emu.tap(-5);
        emu.waitFor("offer", () -> dialogId() == 101090);
        emu.tap(-5);
        emu.waitFor("story picture", () -> game.getState() == 130 && emu.subState() == 8);
        assertNotNull(Emulator.field(game, "storyImage"));
        // Only a release of the right soft key closes the picture; quest 9 is then accepted (state
        // 1).
        emu.release(-7);
        emu.waitForState(30);
        assertEquals(1, missions().findQuest(9).getState());
    }

    // ------------------------------------------------------------------ quests

    @Test
    public void aQuestIsAcceptedFromItsGiver() {
        standBelow(unit(3));
        assertEquals("国王泰瑞纳斯", game.world.nearbyNpc.getName());
        emu.tap(-5);
        emu.waitFor("offer", () -> dialogId() == 103010);
        emu.tap(-5);
        emu.waitFor("hint", () -> game.getState() == 130 && emu.subState() == 10);
        assertEquals(1, missions().findQuest(1).getState());
        // Accepting quest 1 puts one item 107 in the bag at once.
        assertEquals("the armour to equip", 1, bag().getCountById(107));
        emu.pageUntil(30);
    }

    @Test
    public void theQuestLogShowsTheQuestsAndTheirProgress() {
        // Quest 3 accepted from Uther, its kodo horn won in a fight (program's own calls).
        missions().setSelectedIndex(2);
        missions().accept(new Quest(3));
        missions().accept(new Quest(4));
        // 'L' toggles the quest log. The second 'L' closes it, the third opens it again, and
        // lowercase 'l' closes it.
        emu.tap('L');
        assertEquals("科多兽(未完成)", Emulator.field(Emulator.field(missions(), "listPanel"), "text"));
        emu.tap(-2);
        assertEquals("阿加曼德求援(未完成)", Emulator.field(Emulator.field(missions(), "listPanel"), "text"));
        emu.tap('L');
        // the kodo horn is won and counted into the quest, as the end of the fight does
        bag().giveItem(301);
        // The count reaches a quest already accepted and moves quest 3 to state 2, done.
        missions().addItemCount(301, 1);
        emu.tap('L');
        assertEquals(40, game.getState());
        assertTrue(missions().isActive());
        assertEquals("the item counts reach the quest", 2, missions().findQuest(3).getState());
        assertEquals("科多兽(完成)", Emulator.field(Emulator.field(missions(), "listPanel"), "text"));
        emu.tap('l');
        assertEquals(30, game.getState());
        assertFalse(missions().isActive());
    }

    @Test
    public void aFinishedQuestIsHandedInForItsReward() {
        // Quest 3 accepted and its item in the bag (program's own calls).
        missions().setSelectedIndex(2);
        missions().accept(new Quest(3));
        bag().giveItem(301);
        // State 2 marks quest 3 done, so the giver uses the hand-in line rather than the offer.
        missions().setQuestState(3, 2);
        int exp = game.actors[0].expCounter.getCurrent();
        int gold = bag().getMoney();
        standBelow(unit(1));
        emu.tap(-5);
        emu.waitFor("hand-in line", () -> dialogId() == 101032);
        emu.tap(-5);
        emu.waitFor("quest done", () -> missions().findQuest(3) == null);
        // Reward: 80 gold, 40 exp and two of item 201. The quest item is taken and quest 4 becomes
        // current.
        assertEquals(gold + 80, bag().getMoney());
        assertEquals(exp + 40, game.actors[0].expCounter.getCurrent());
        assertEquals(2, bag().getCountById(201));
        assertEquals("the quest item is taken", 0, bag().getCountById(301));
        assertEquals(4, missions().getCurrentId());
    }

    @Test
    public void questMarkersStandOverTheNpcs() {
        // new game: the king gives the current quest (marker 0); after accepting, it is in progress (1)
        assertEquals(0, markerOver(unit(3)));
        // Marker kinds 0, 1 and 2 follow quest 1's state: current, accepted, done.
        missions().accept(new Quest(1));
        assertEquals(1, markerOver(unit(3)));
        missions().setQuestState(1, 2);
        assertEquals(2, markerOver(unit(3)));
        assertEquals("Uther is not part of quest 1", -1, markerOver(unit(1)));
        // a pilot of a town not yet reached shows the plane (3)
        emu.place(2, 9, 16);
        // On map 2 this pilot leads to a town not yet reached.
        assertEquals(3, markerOver(unit(21)));
    }

    // ------------------------------------------------------------------ world map, flight

    @Test
    public void theWorldMapPanelShowsWhereTheLeaderIs() {
        emu.place(16, 9, 5);
        // 'I' opens the world map, panels[1], in state 40.
        emu.tap('I');
        assertEquals(40, game.getState());
        MapPanel panel = (MapPanel) game.panels[1];
        assertTrue(panel.isActive());
        // The sign slides to map 16's CoordTable point, so x is polled until it arrives.
        emu.waitFor("sign", () -> (Integer) Emulator.field(panel, "signOffsetX") == CoordTable.points[16][0]);
        assertEquals(CoordTable.points[16][1], Emulator.field(panel, "signOffsetY"));
        assertNotNull("clock", Emulator.field(panel, "clock"));
        emu.tap(-5);
        assertEquals(30, game.getState());
        assertFalse(panel.isActive());
    }

    @Test
    public void thePilotFliesToAnotherTownForItsFare() {
        // Agamand's pilot was visited before, and the quests paid 100 gold (program's own calls).
        game.planeMap.markVisited(5);
        // Town 5 must be marked visited for the flight to be allowed; the extra 100 gold covers
        // the fare.
        bag().addGold(100);
        int gold = bag().getMoney();
        emu.place(2, 9, 5);
        standBelow(unit(21));
        emu.tap(-5);
        emu.tap(-2);
        emu.tap(-5);
        // Entry 1 of the pilot's menu is the flight screen, state 60. One tap right picks the
        // town, and plane map state 3 means the sign has arrived.
        assertEquals(60, game.getState());
        emu.tap(-4);
        emu.tap(-5);
        emu.waitFor("the sign arrives", () -> (Integer) Emulator.field(game.planeMap, "state") == 3);
        emu.tap(-5);
        emu.waitForState(30);
        assertEquals(5, mapId());
        assertEquals("fare 50 a step + a fifth of the distance", gold - 62, bag().getMoney());
    }

    @Test
    public void flightRefusesLockedTownsAndShortFares() {
        emu.place(2, 9, 5);
        standBelow(unit(21));
        emu.tap(-5);
        emu.tap(-2);
        emu.tap(-5);
        emu.tap(-4);
        emu.tap(-5);
        // The refusals come in order: first the town not visited, then gold short with a new
        // game's money. The flight screen stays in state 1 through both.
        assertEquals("你还不能去那!", Emulator.field(game.planeMap, "message"));
        game.planeMap.markVisited(5);
        emu.tap(-5);
        assertEquals("你的钱不够!", Emulator.field(game.planeMap, "message"));
        assertEquals(1, Emulator.field(game.planeMap, "state"));
        // A press of the right soft key alone cancels the flight and keeps map 2.
        emu.press(-7);
        assertEquals(30, game.getState());
        assertEquals(2, mapId());
    }

    // ------------------------------------------------------------------ teleports

    @Test
    public void aCrystalTeleportsOnceItsFlagIsSet() {
        emu.place(27, 12, 12);
        standBelow(unit(62));
        emu.tap(-5);
        // Three frames let the HUD message show; without flag 29 the map stays.
        emu.frames(3);
        assertEquals("传送未开启。", hudMessage());
        assertEquals(27, mapId());
        // Quest 24 sets flag 29 on acceptance (program's own call).
        Actor.setFlag(29, (byte) 1);
        emu.tap(-5);
        emu.waitFor("map 29", () -> mapId() == 29);
    }

    @Test
    public void crystalsInTheStormFortressCheckTheirFlags() {
        emu.place(29, 9, 5);
        // unit 0 is crystal 36 (to Kael'thas), unit 1 crystal 37 (back to the village)
        standBelow(game.world.units[0]);
        emu.tap(-5);
        emu.frames(3);
        assertEquals("传送未开启。", hudMessage());
        Actor.setFlag(32, (byte) 1);
        emu.tap(-5);
        emu.waitFor("map 32", () -> mapId() == 32);
        // crystal 37 leads back to the village without a flag
        emu.place(29, 9, 5);
        // Placed again so that standBelow starts from the same spot on map 29.
        standBelow(game.world.units[1]);
        emu.tap(-5);
        emu.waitFor("map 27", () -> mapId() == 27);
    }

    @Test
    public void theHarbourTilesSailToNorthrendAndBack() {
        emu.place(2, 14, 16);
        Actor hero = game.actors[0];
        // Walks right onto harbour event 69; event 70 is the way back on map 42.
        hold(-4, () -> game.world.isAtEvent(69));
        emu.tap(-5);
        emu.frames(3);
        assertEquals("设备整修，请稍后再来", hudMessage());
        // Dialog 17102 sets flag 42 (program's own call).
        Actor.setFlag(42, (byte) 1);
        emu.tap(-5);
        emu.waitFor("map 42", () -> mapId() == 42);
        emu.place(42, 13, 16);
        hold(-4, () -> game.world.isAtEvent(70));
        emu.tap(-5);
        emu.waitFor("back on map 2", () -> mapId() == 2);
        assertEquals(10, hero.getMapY() / 16);
    }

    // ------------------------------------------------------------------ HUD

    @Test
    public void letterOShowsTheNextCharacterAndUHidesTheHud() {
        // The second member joins (program's own calls, as quest 5 does).
        game.setState(50);
        game.actors[1] = new Actor(1, game);
        game.actors[1].setVisible(true);
        game.actors[1].setLeader(game.actors[0]);
        game.setState(30);
        // 'O' moves the HUD to slot 1, the second member, and '3' back to slot 0. 'u' hides the
        // HUD and 'U' shows it again.
        emu.tap('O');
        assertEquals(1, game.hud.getSelectedSlot());
        emu.tap('3');
        assertEquals(0, game.hud.getSelectedSlot());
        emu.tap('u');
        assertFalse(game.hud.isActive());
        emu.tap('U');
        assertTrue(game.hud.isActive());
    }

    @Test
    public void theHudPortraitSlidesAwayFromTheLeader() {
        emu.waitFor("portrait shown", () -> (Integer) Emulator.field(game.hud, "panelScrollY") == 0);
        // After 45 frames left and 45 up, the portrait must be sliding off; a negative
        // panelScrollY means hidden.
        hold(-3, () -> false, 45);
        hold(-1, () -> false, 45);
        emu.waitFor("portrait hidden", () -> (Integer) Emulator.field(game.hud, "panelScrollY") < 0);
    }

    // ------------------------------------------------------------------ enemies on the map

    @Test
    public void anEnemyOnTheLeadersSpotStaysWhereItIs() {
        emu.place(3, 1, 1);
        Actor hero = game.actors[0];
        Monster enemy = game.world.enemies[0];
        // Results come back from the display thread through arrays. The settle inside setUp makes
        // them visible before the asserts.
        int[] at = new int[4];
        // the map's own frame update with the enemy on the leader's spot (distance 0)
        emu.setUp(() -> {
            // Runs with the loop off the map, so updateAll is the only move in this frame.
            at[0] = hero.getLastX();
            at[1] = hero.getLastY();
            enemy.setLastX(at[0]);
            enemy.setLastY(at[1]);
            game.world.updateAll(hero);
            at[2] = enemy.getLastX();
            at[3] = enemy.getLastY();
        });
        // Distance 0: the enemy keeps the leader's position after the update.
        assertEquals(at[0], at[2]);
        assertEquals(at[1], at[3]);
    }

    @Test
    public void aWanderingEnemyStopsShortOfABlockedTile() {
        emu.place(3, 1, 1);
        Monster enemy = game.world.enemies[0];
        short[][] middle = (short[][]) Emulator.field(game.world, "middleLayer");
        // found acts as a flag that stops both loops at the first match; coordinates step by 16,
        // one tile.
        boolean[] free = new boolean[1];
        emu.setUp(() -> {
            // a free spot whose next step to the left is blocked, walked to the left
            for (int y = 0, found = 0; found == 0 && y < middle.length * 16; y += 16) {
                for (int x = 0; found == 0 && x < middle[0].length * 16; x += 16) {
                    // One move step to the left, getMoveSpeed pixels, must land on a blocked area.
                    if (game.world.isAreaFree(x, y) && !game.world.isAreaFree(x - enemy.getMoveSpeed(), y)) {
                        enemy.setLastX(x);
                        enemy.setLastY(y);
                        found = 1;
                    }
                }
            }
            // needsPick false keeps the set direction, 2, for this update.
            Emulator.set(enemy, "needsPick", false);
            Emulator.set(enemy, "walkDirection", 2);
            enemy.updateMonster(game.world);
            free[0] = game.world.isAreaFree(enemy.getLastX(), enemy.getLastY());
        });
        assertTrue(free[0]);
    }

    // ------------------------------------------------------------------ helpers

    private MissionPanel missions() {
        return (MissionPanel) game.panels[3];
    }

    private BackpackPanel bag() {
        return (BackpackPanel) game.panels[0];
    }

    /** Paints a frame and returns the marker kind drawn over the NPC, -1 when none is there. */
    private int markerOver(Npc npc) {
        // The same size as the device display, 320 by 240.
        javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(320, 240);
        game.renderScene(screen.getGraphics());
        int[] pixel = new int[1];
        // The pixel sampled is 5 right of the NPC tile's left edge and 14 above its top, in screen
        // coordinates. Tile 8, 6 with the view at 0, 0 gives (133, 82).
        screen.getRGB(pixel, 0, 1, (npc.tileX << 4) + 5 - game.world.x, (npc.tileY << 4) - 14 - game.world.y, 1, 1);
        SpriteSheet icons = (SpriteSheet) Emulator.field(game.hud, "missionIcons");
        // Alpha is masked off. Any colour other than 0xf0c000 means no marker; otherwise the kind
        // is the icon sheet's current frame.
        return (pixel[0] & 0xffffff) != 0xf0c000 ? -1 : ((BoundedCounter) Emulator.field(icons, "frameCounter")).getCurrent();
    }

    private int mapId() {
        return game.world.getMapId();
    }

    /** Holds a key until the condition holds (bounded), then releases it. */
    private void hold(int key, BooleanSupplier until) {
        // finally releases the key even when waitFor fails, so it is never left held.
        emu.press(key);
        try {
            emu.waitFor("walk with key " + key, until);
        } finally {
            emu.release(key);
        }
        // Two frames after the release let the last step finish before the checks.
        emu.frames(2);
    }

    /** Holds a key for a number of frames, or until the condition holds. */
    private void hold(int key, BooleanSupplier until, int frames) {
        emu.press(key);
        // Never fails: when the frames run out it releases and returns, and the caller asserts the
        // position.
        for (int i = 0; i < frames && !until.getAsBoolean(); i++) {
            emu.frames(1);
        }
        emu.release(key);
        emu.frames(2);
    }

    /** The text of the HUD message box. */
    private String hudMessage() {
        String[] lines = (String[]) Emulator.field(Emulator.field(game.hud, "dialog"), "lines");
        StringBuilder b = new StringBuilder();
        // Lines are joined with no separator, so a wrapped message compares as one string.
        for (String line : lines) {
            b.append(line);
        }
        return b.toString();
    }

    /** The id of the NPC / scripted dialog shown, -1 when none. */
    private int dialogId() {
        TalkDialog dialog = (TalkDialog) Emulator.field(game, "talkDialog");
        return dialog.isActive() ? ((TalkScript) Emulator.field(dialog, "talk")).getId() : -1;
    }

    private Npc unit(int kind) {
        for (Npc n : game.world.units) {
            // Takes the first visible NPC of the kind; hidden ones are skipped.
            if (n.getKind() == kind && n.isVisible()) {
                return n;
            }
        }
        throw new AssertionError("no NPC " + kind + " on map " + mapId());
    }

    /** Stands two tiles below the NPC, then walks up with the key until the NPC is next to the leader. */
    private void standBelow(Npc npc) {
        // The slot is looked up before place. The wait compares against whatever units holds at
        // that slot when checked, not the npc object itself.
        int index = java.util.Arrays.asList(game.world.units).indexOf(npc);
        // Two rows below the NPC in the same column. Holding up stops as soon as that NPC is next
        // to the leader.
        emu.place(mapId(), npc.tileY + 2, npc.tileX);
        hold(-1, () -> game.world.nextToNpc && game.world.nearbyNpc == game.world.units[index]);
    }
}
