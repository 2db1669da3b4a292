package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The story that the engine routes by quest and dialog ids, played with keys stage by stage from a
 * new game to the credits, with the shipped data files. The walks between places are shortened by
 * putting the leader on a map tile with the program's own placeOnTile, and the fights by giving
 * the party strong counters; the doors, NPCs, event tiles, dialogs and fights are keys.
 */
public class StoryTest {

    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private PrintStream console;
    private PrintStream errors;
    private Emulator emu;
    private GameEngine game;

    @Before
    public void setUp() throws Exception {
        console = System.out;
        errors = System.err;
        // Every write goes both into the log checked after the test and to the real console.
        PrintStream tee = new PrintStream(log, true, "UTF-8") {
            @Override
            public void write(byte[] b, int off, int len) {
                super.write(b, off, len);
                console.write(b, off, len);
            }
        };
        System.setOut(tee);
        System.setErr(tee);
        emu = Emulator.newGame();
        game = emu.game;
        // the maps an earlier test opened stay open in the static table: close them as a first start does
        byte[] flags = Actor.getMapFlags();
        // The comments on setFlag read 1 as open and 2 as closed: every map closed but map 0.
        Arrays.fill(flags, (byte) 2);
        flags[0] = 1;
        // Output from starting the emulator is dropped, so only the test's own steps are checked.
        log.reset();
    }

    @After
    public void tearDown() {
        // The emulator stops while the tee is still in place, so its shutdown output is checked
        // too.
        emu.stop();
        System.setOut(console);
        System.setErr(errors);
        // no missing resource or load error on the way (the machine has no MIDI device)
        for (String line : new String(log.toByteArray(), StandardCharsets.UTF_8).split("\n")) {
            // A line fails the test when it names an error and is not one of the sound-device
            // messages.
            assertFalse(line, line.matches(".*(Exception|Error|错误|出错|not found|000000000).*")
                    && !line.matches(".*(Midi|MediaException|No line matching).*"));
        }
    }

    /** Quests 1 to 10 from a new game: the king, the guard's duel, Uther's errands, Sylvanas, the Scarlet bosses. */
    @Test
    public void courtToMograine() {
        talk(3);
        useFromBag(107);
        talk(3);
        at(2);
        talk(2);
        talk(2); // the second talk starts the duel
        talk(2);
        at(3);
        talk(1);
        enter(2);
        enter(3);
        fightEnemy(0);
        place(0, 4, 12);
        talk(1);
        at(4);
        talk(1);
        place(3, 4, 12);
        enter(5);
        talk(4);
        at(5);
        talk(4);
        fightEnemy(1);
        talk(4); // Sylvanas joins, her scene hands over quest 6
        // The second party slot is filled once she joins.
        assertNotNull(game.actors[1]);
        at(6);
        enter(6);
        fightEnemy(3);
        place(2, 4, 12);
        talk(5);
        at(7);
        place(6, 9, 5);
        enter(7);
        fightEnemy(3);
        place(2, 4, 12);
        talk(5);
        at(8);
        talk(5);
        place(5, 9, 12);
        enter(9);
        fightEnemy(8);
        place(2, 4, 12);
        talk(5);
        at(9);
        place(0, 4, 12);
        talk(1);
        story();
        place(5, 9, 12);
        enter(13);
        fightEnemy(10001);
        place(0, 4, 12);
        talk(1);
        at(10);
        talk(1); // Uther joins
        assertNotNull(game.actors[2]);
        place(2, 9, 12);
        enter(12);
        fightEnemy(10003); // then his guards with him
        at(11);
        assertTrue(missions().findQuest(11).isCompleted());
    }

    /** Quests 11 to 19: the road to Stratholme, the city's quests, Frostmourne in Northrend, back to the king. */
    @Test
    public void stratholmeToFrostmourne() {
        // as the end of quest 10 leaves it: quest 11 current and in the list, maps 15 to 17 open
        missions().setSelectedIndex(10);
        // Quest 11 must be in the list for at(11) to find it current.
        missions().accept(new Quest(11));
        Actor.setFlag(15, (byte) 1);
        Actor.setFlag(16, (byte) 1);
        Actor.setFlag(17, (byte) 1);
        place(2, 9, 12);
        enter(15);
        emu.press(-4); // into the watcher's zone
        // The zone opens a scene, which takes the game out of the map state.
        emu.waitFor("the watcher", () -> game.getState() != 30);
        emu.release(-4);
        play();
        enter(16);
        talk(7);
        at(12);
        talk(30);
        talk(30); // the trial
        talk(30);
        at(14);
        talk(8);
        enter(17);
        enter(18);
        approach(9);
        useFromBag(308); // next to the ghost
        // Using the item next to the ghost gives exactly one 321.
        assertEquals(1, bag().getCountById(321));
        place(16, 4, 12);
        talk(8);
        at(13);
        talk(8);
        enter(17);
        enter(21);
        fightEnemy(13);
        place(16, 4, 12);
        talk(8);
        at(15);
        talk(8);
        enter(17);
        enter(19);
        enter(20);
        fightEnemy(10008);
        place(16, 4, 12);
        talk(8);
        at(16);
        talk(8);
        enter(17);
        enter(21);
        enter(22);
        fightEnemy(10005);
        place(16, 4, 12);
        talk(8);
        at(17);
        talk(8);
        enter(17);
        enter(23);
        fightEnemy(10006);
        place(16, 4, 12);
        talk(8); // Uther leaves
        story();
        at(18);
        place(2, 4, 12);
        step(69); // the ship
        assertEquals(42, map());
        step(62);
        talk(11);
        at(19);
        step(70);
        assertEquals(2, map());
        place(0, 4, 12);
        talk(3);
        at(20);
    }

    /** Quests 20 to 26: the Dark Portal, the messenger, the orbs to the phoenix and Kael'thas, the front. */
    @Test
    public void portalToTheFront() {
        missions().setSelectedIndex(19); // quests 1 to 19 done
        place(0, 4, 12);
        talk(3);
        place(16, 9, 12);
        enter(24);
        enter(25);
        talk(12);
        at(21);
        step(38);
        enter(26);
        talk(14);
        at(22);
        enter(25);
        talk(13);
        at(23);
        talk(13);
        enter(27);
        talk(15);
        at(24);
        talk(15);
        use(35);
        assertEquals(29, map());
        fightEnemy(10009);
        use(37);
        assertEquals(27, map());
        talk(15);
        at(25);
        talk(15);
        use(35);
        use(36);
        assertEquals(32, map());
        fightEnemy(10018);
        use(37);
        talk(15);
        at(26);
        enter(25);
        enter(33);
        enter(35);
        talk(16);
        at(27);
    }

    /** Quests 27 to 33 and 30: the front's quests, the Black Temple, the demigod, the maze, Illidan, the credits. */
    @Test
    public void frontToCredits() {
        missions().setSelectedIndex(26); // quests 1 to 26 done, the forest, the front and the ship open
        Actor.setFlag(33, (byte) 1);
        Actor.setFlag(35, (byte) 1);
        Actor.setFlag(42, (byte) 1);
        place(35, 9, 12);
        talk(16);
        enter(33);
        fightEnemy(26);
        place(35, 4, 12);
        talk(16);
        at(28);
        talk(16);
        fightEnemy(29);
        talk(16);
        at(29);
        talk(16);
        enter(37);
        step(71); // the shadow lord, then Akama hands over quest 30
        at(31);
        assertNotNull(missions().findQuest(30));
        talk(18);
        enter(35);
        enter(33);
        talk(19);
        at(32);
        talk(19);
        // The item 312 comes from fights; up to five tries.
        for (int i = 0; i < 5 && bag().getCountById(312) == 0; i++) {
            fightEnemy(26);
        }
        useFromBag(312); // the four particles make the stone
        talk(19);
        at(33);
        talk(19);
        place(2, 4, 12);
        step(69);
        enter(43);
        walk(-4, 22); // round the maze's trap rows (row 6 to column 19, row 11 from column 5)
        walk(-2, 8);
        walk(-3, 2);
        walk(-2, 16);
        walk(-4, 21);
        reach(20);
        emu.tap(-5);
        play();
        at(30);
        place(35, 9, 12);
        enter(37);
        enter(40);
        fightEnemy(10017);
        fightEnemy(10024);
        story(); // the ending, then the credits
        assertEquals(9, emu.subState());
        assertNotNull(Emulator.field(game, "storyText"));
        emu.tap(-6);
        emu.waitForState(10);
    }

    /** Every file that the maps, their NPCs, monsters and adornments, the quests and the engine's own ids name loads. */
    @Test
    public void everyNamedDataFileLoads() {
        Set<Integer> maps = new TreeSet<>();
        Set<Integer> dialogs = new TreeSet<>(Arrays.asList(1005, 6000, 7000, 7005, 11000, 11003, 17102, 18001, 18003,
                20004, 21000, 21004, 22000, 24004, 25004, 29004, 30000, 30003, 30004, 30005, 30006, 31000, 32004, 100030));
        Set<Integer> items = new TreeSet<>(Arrays.asList(106, 107, 108, 109, 133, 135, 166, 170, 171, 301, 302, 304,
                305, 306, 307, 308, 309, 310, 312, 313, 314, 315, 316, 321, 652, 654, 657, 659, 660, 661));
        Set<Integer> monsters = new TreeSet<>(Arrays.asList(10000, 10002, 10003, 10012, 10014, 10015, 10016, 10017,
                10019, 10020, 10022, 10024, 10099, 19, 26));
        // the start, the flight towns and where the teleports lead, then every map their doors reach
        Deque<Integer> next = new ArrayDeque<>(Arrays.asList(0, 2, 5, 16, 27, 35));
        for (int id : new int[] {205, 652, 654, 657, 659, 660, 661}) {
            next.add(bag().getItem(id).getDestination()[0]);
        }
        while (!next.isEmpty()) {
            int id = next.poll();
            // Maps are reached by many doors; each is loaded once.
            if (!maps.add(id)) {
                continue;
            }
            place(0, 4, 12); // instances are entered from the open world only
            place(id, 9, 12);
            assertEquals(id, map());
            assertNotNull(game.world.getTitle());
            for (int[] door : game.world.exits) {
                next.add(door[2]);
            }
            for (int i = 0; i < game.world.unitCount; i++) {
                Npc npc = game.world.units[i];
                assertNotNull(npc.getName());
                for (int row = 0; row < npc.questIds.length; row++) {
                    for (int slot = 0; slot < 4; slot++) {
                        // Dialog slots at zero or below are unused.
                        if (npc.getDialogId(row, slot) > 0) {
                            dialogs.add(npc.getDialogId(row, slot));
                        }
                    }
                }
                for (int shopItem : npc.getShopItemIds()) {
                    items.add(shopItem);
                }
            }
            for (int i = 0; i < game.world.enemyCount; i++) {
                monsters.add(game.world.enemies[i].getSlot());
            }
        }
        for (int id = 100; id <= 108; id++) {
            assertNotNull(game.world.renderPreview(id)); // the battle backdrops
        }
        for (int id : dialogs) {
            // The loaded script must report the id asked for.
            assertEquals(id, new TalkScript(id).getId());
        }
        for (int id : monsters) {
            Monster monster = new Monster(id, true);
            monster.loadActionResource(ActionResource.mdExt);
            for (int i = 0; i < monster.actions.getCount(); i++) {
                ((Skill) monster.actions.findByKey(i).value).createEffect();
            }
        }
        for (int id = 1; id <= 33; id++) {
            Quest quest = new Quest(id);
            assertEquals(id, quest.getId());
            for (int[] reward : quest.getRewards()) {
                items.add(reward[0]);
            }
            for (CObjectCounter needed : quest.getItems()) {
                items.add(needed.getObjectId());
            }
        }
        for (int id : items) {
            assertNotNull("item " + id, bag().getItem(id));
        }
    }

    // ------------------------------------------------------------------ steps

    /** Puts the leader on a map tile (setup); a door would also end a talk's reach. */
    private void place(int mapId, int row, int col) {
        emu.place(mapId, row, col);
        // Cleared so that reach() cannot stop on a flag left over from before the move.
        game.world.nextToNpc = false;
    }

    /** Walks up to the NPC, talks and plays out what follows. */
    private void talk(int kind) {
        approach(kind);
        emu.tap(-5);
        play();
    }

    private void approach(int kind) {
        int[] types = (int[]) Emulator.field(game.world, "unitTypes");
        for (int i = 0; i < types.length; i++) {
            // Units and their file ids share one index; the first visible unit of the kind is the
            // one walked to.
            if (game.world.units[i].getKind() == kind && game.world.units[i].isVisible()) {
                walkTo(types[i]);
                return;
            }
        }
        throw new AssertionError("no NPC " + kind + " on map " + map());
    }

    /** Walks up to the map unit with this file id (the orbs share one kind) from two tiles below. */
    private void walkTo(int type) {
        int[] types = (int[]) Emulator.field(game.world, "unitTypes");
        int i = 0;
        // The type must be on the map, or the search runs past the end of the array.
        while (types[i] != type) {
            i++;
        }
        // Two rows below the unit, so that walking up meets it.
        place(map(), game.world.units[i].tileY + 2, game.world.units[i].tileX);
        reach(type);
    }

    /** Walks up until the unit is in reach. */
    private void reach(int type) {
        emu.press(-1);
        // Both flags must hold: being next to some NPC is not enough when several stand close.
        emu.waitFor("next to unit " + type, () -> game.world.nextToNpc && game.world.isNearEvent(type));
        emu.release(-1);
    }

    /** Walks in the key's direction until the leader's column or row is the tile. */
    private void walk(int key, int tile) {
        Actor p = game.actors[0];
        emu.press(key);
        // The left and right keys (-3, -4) change the column, read from x, and up and down (-1,
        // -2) the row, read from y. A map x of 352 is column 352 / 16 = 22.
        emu.waitFor("tile " + tile, () -> (key < -2 ? p.getMapX() : p.getMapY()) / 16 == tile);
        emu.release(key);
    }

    /** Uses the orb: fire next to it teleports. */
    private void use(int orb) {
        int from = map();
        walkTo(orb);
        emu.tap(-5);
        // Done once on another map and out of the transition.
        emu.waitFor("the teleport", () -> map() != from && game.world.transitionState == 0);
        emu.tap(-3); // walks off the orb's line
    }

    /** Walks onto the event tile from just outside its tall hit box, fires on the ship tiles, plays out what follows. */
    private void step(int kind) {
        int[] kinds = (int[]) Emulator.field(game.world, "adornmentTypes");
        int i = 0;
        while (kinds[i] != kind) {
            i++;
        }
        int row = game.world.adornments[i].tileRow;
        // The hit box is tall, so start four rows below and walk up while that row is inside the
        // ground layer, else three rows above and walk down. Row 10 on a 20-row layer gives 14 <
        // 19: start at row 14 and press up.
        int key = row + 4 < game.world.groundLayer.length - 1 ? -1 : -2;
        place(map(), key == -1 ? row + 4 : row - 3, game.world.adornments[i].tileCol);
        emu.press(key);
        // The event can open a scene before the leader counts as on the tile, so leaving the map
        // state ends the wait as well.
        emu.waitFor("event " + kind, () -> game.world.isAtEvent(kind) || game.getState() != 30);
        emu.release(key);
        // The ship tiles take a fire press to start.
        if (kind == 69 || kind == 70) {
            emu.tap(-5);
        }
        play();
    }

    /** Walks through the door of the current map that leads to the target (fire enters an instance). */
    private void enter(int target) {
        int[] door = null;
        // The last door leading to the target is the one used.
        for (int[] d : game.world.exits) {
            if (d[2] == target) {
                door = d;
            }
        }
        assertNotNull("door to " + target + " on map " + map(), door);
        // door[5] is the door's width in tiles and door[6] its height, as the wait below reads
        // them; a door wider than tall lies on the top or bottom edge and is walked into up or
        // down, otherwise left or right.
        boolean across = door[5] > door[6];
        boolean top = across ? door[0] < 5 : door[1] < 5;
        int key = across ? (top ? -1 : -2) : (top ? -3 : -4);
        // The leader starts just inside the map, in line with the door: three tiles past a top or
        // left door, two before a bottom or right one. A door across the top at row 1, column 10
        // gives a start at row 4, column 11 and the up key.
        place(map(), across ? door[0] + (top ? 3 : -2) : door[0] + 1, across ? door[1] + 1 : door[1] + (top ? 3 : -2));
        final int[] zone = door;
        Actor p = game.actors[0];
        emu.press(key);
        // The door's rectangle covers rows zone[0] to zone[0] + zone[6] - 1 and columns zone[1] to
        // zone[1] + zone[5] - 1; positions are in pixels, 16 to a tile.
        emu.waitFor("the door to " + target, () -> map() == target || p.getMapY() / 16 >= zone[0]
                && p.getMapY() / 16 < zone[0] + zone[6] && p.getMapX() / 16 >= zone[1] && p.getMapX() / 16 < zone[1] + zone[5]);
        emu.release(key);
        // An instance's door only moves on fire, so tap it up to 30 times, three frames apart,
        // before the map must have changed.
        for (int i = 0; i < 30 && map() != target; i++) {
            emu.tap(-5);
            emu.frames(3);
        }
        assertEquals("through the door", target, map());
        emu.waitFor("the arrival", () -> game.world.transitionState == 0);
    }

    /** Walks into a monster of the current map and plays out the meeting. */
    private void fightEnemy(int id) {
        // placing the leader loads the map anew, which puts the monsters back on their spawn tiles:
        // stand below the monster's and step up until they meet, and press no key while a meeting
        // may be starting a dialog (a key on the map closes it)
        int[][] spawns = (int[][]) Emulator.field(game.world, "enemySpawns");
        // Up to five tries, each from the spawn tile as placing the leader resets it, until a
        // meeting leaves the map state.
        for (int i = 0; i < 5 && game.getState() == 30; i++) {
            int[] spawn = null;
            for (int e = 0; e < game.world.enemies.length; e++) {
                Monster m = game.world.enemies[e];
                // The spawn table runs parallel to the enemies; the last visible monster with this
                // slot wins, spawn[1] being its row and spawn[2] its column.
                spawn = m.getSlot() == id && m.isVisible() ? spawns[e] : spawn;
            }
            assertNotNull("monster " + id + " on map " + map(), spawn);
            place(map(), spawn[1] + 1, spawn[2]);
            // A meeting may start by itself once the leader stands next to the monster; no key is
            // pressed then.
            emu.frames(5);
            if (game.getState() == 30) {
                emu.press(-1);
                for (int f = 0; f < 30 && game.getState() == 30; f++) {
                    emu.frames(1);
                }
                emu.release(-1);
            }
        }
        assertTrue("meeting " + id, game.getState() != 30);
        play();
    }

    /**
     * Plays out dialogs, hints and fights with fire until the map is back with nothing open or a
     * story picture or the credits show.
     */
    private void play() {
        TalkDialog talk = (TalkDialog) Emulator.field(game, "talkDialog");
        // 400 rounds of three frames each: about 1200 frames before the scene counts as stuck.
        for (int i = 0; i < 400; i++) {
            int state = game.getState();
            // Return on the bare map, or on a story picture (8) or the credits (9) in state 130,
            // so that story() and the credit checks see them before any tap skips them.
            if (state == 30 && !talk.isActive() && !game.hud.isNpcMenuVisible()
                    || state == 130 && (emu.subState() == 8 || emu.subState() == 9)) {
                return;
            }
            // Raise the counters on every round of a fight so that any fight is won within the 400
            // rounds.
            if (state == 80) {
                for (Actor p : game.actors) {
                    if (p != null) {
                        p.attackCounter.setMax(5000);
                        p.attackCounter.setMin(4000);
                        p.hpCounter.setMax(50000);
                        p.hpCounter.setCurrent(50000);
                    }
                }
            }
            // Fire is held back in state 20; frames still run there.
            if (state != 20) {
                emu.tap(-5);
            }
            emu.frames(3);
        }
        throw new AssertionError("the scene does not end: state " + game.getState() + "/" + emu.subState());
    }

    /** A story picture shows; the right soft key skips it. */
    private void story() {
        assertEquals(8, emu.subState());
        assertNotNull(Emulator.field(game, "storyImage"));
        emu.tap(-7);
        // Ends when the picture leaves, whether to another state or another substate.
        emu.waitFor("the story's end", () -> game.getState() != 130 || emu.subState() != 8);
        play();
    }

    /** Opens the bag from the left soft-key menu and uses the item. */
    private void useFromBag(int itemId) {
        emu.tap(-6);
        emu.tap(-5);
        int slot = 0;
        // The item must be in the bag, or this runs past its end.
        while (bag().getIdAt(slot) != itemId) {
            slot++;
        }
        // Move the cursor down to the item's slot, giving up after 40 taps.
        for (int i = 0; i < 40 && bag().getCurrentKey() != slot; i++) {
            emu.tap(-4);
        }
        emu.tap(-5);
        emu.tap(-5);
        emu.tap(-7);
        play();
    }

    private void at(int current) {
        assertEquals("current quest", current, missions().getCurrentId());
    }

    private MissionPanel missions() {
        return (MissionPanel) game.panels[3];
    }

    private BackpackPanel bag() {
        return (BackpackPanel) game.panels[0];
    }

    private int map() {
        return game.world.getMapId();
    }
}
