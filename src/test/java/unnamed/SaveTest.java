package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

public class SaveTest {

    private Emulator emu;

    @After
    public void stop() {
        if (emu != null) {
            emu.stop();
        }
    }

    /** Setup: the leader stands one tile below the inn keeper (NPC 22, row 3 col 19 of maps 0 and 2). */
    private void besideTheInnKeeper(int map) {
        // Row 4 is one below the keeper's row 3, in the same column.
        emu.place(map, 4, 19);
    }

    /** The NPC menu's "function" entry at the inn keeper: the save screen (state 125). */
    private void openTheSaveScreen() {
        emu.tap(-5);
        // Down moves to "function", the second entry of the NPC menu.
        emu.tap(-2);
        emu.tap(-5);
        emu.waitForState(125);
    }

    /** Quits the MIDlet and starts it again on the same record stores. */
    private void restart() throws Exception {
        emu.stop();
        emu = Emulator.title(true);
    }

    /** The title's continue entry: the slot list (title sub-state 4). */
    private void openTheSlotList() {
        emu.tap(-2);
        emu.frames(10);
        emu.tap(-5);
        emu.waitFor("slot list", () -> (Integer) Emulator.field(Emulator.field(emu.game, "titleMenu"), "state") == 4);
    }

    /**
     * Whether the save screen shows its overwrite warning: the screen is painted on the display's
     * thread, and the band under the two slot boxes (rows 168 to 221) holds nothing but the
     * warning on the plain background.
     */
    private boolean warningShown() {
        // Rows 168 to 221 make 54 rows of 320 pixels.
        int[] band = new int[320 * 54];
        Display.getDisplay(emu.midlet).callSerially(() -> {
            Image screen = Image.createImage(320, 240);
            // The scene is drawn on the display's thread, and settle waits for it before the band
            // is read.
            emu.game.renderScene(screen.getGraphics());
            screen.getRGB(band, 0, 320, 0, 168, 320, 54);
        });
        emu.settle();
        // Any pixel that differs from the first means something was drawn on the plain background.
        return Arrays.stream(band).anyMatch(rgb -> rgb != band[0]);
    }

    private static String today() {
        // Calendar months count from 0, hence the + 1. Fields are not zero-padded, to match the
        // slot text.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        return c.get(Calendar.YEAR) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.DAY_OF_MONTH);
    }

    /** Everything a save keeps, as text: map and place, party, bag and gold, quests, routes, flags. */
    private static String snapshot(GameEngine game) {
        StringBuilder s = new StringBuilder();
        // Positions are divided by 16 to give tile coordinates, as place takes them.
        s.append("map ").append(game.world.getMapId()).append(" at ").append(game.actors[0].getMapX() / 16)
                .append(',').append(game.actors[0].getMapY() / 16).append('\n');
        for (Actor p : game.actors) {
            if (p == null) {
                // An empty party place is printed too, so a change in party size shows in the
                // comparison.
                s.append("none\n");
                continue;
            }
            s.append("member ").append(p.getId()).append(" shown ").append(p.isVisible())
                    .append(" hp ").append(p.hpCounter.getCurrent()).append('/').append(p.hpCounter.getMax())
                    .append(" mp ").append(p.mpCounter.getCurrent()).append('/').append(p.mpCounter.getMax())
                    .append(" attack ").append(p.attackCounter.getCurrent()).append('/').append(p.attackCounter.getMax())
                    .append(" level ").append(p.levelCounter.getCurrent())
                    .append(" exp ").append(p.expCounter.getCurrent()).append('/').append(p.expCounter.getMax())
                    .append(" equipment ").append(Arrays.toString(p.getSlots()))
                    .append(" leader ").append(p.getLeaderId()).append(" skills");
            for (int i = 0; i < p.getSkillCount(); i++) {
                s.append(' ').append(p.getSkill(i).getSkillId()).append(':').append(p.getSkill(i).getLevel());
            }
            s.append('\n');
        }
        BackpackPanel bag = (BackpackPanel) game.panels[0];
        s.append("bag");
        for (int i = 0; i < bag.getItemCount(); i++) {
            s.append(' ').append(bag.getItemAt(i).getItemId()).append('x').append(bag.getItemAt(i).getCount());
        }
        s.append(" gold ").append(bag.getMoney()).append('\n');
        MissionPanel quests = (MissionPanel) game.panels[3];
        s.append("quests");
        for (Quest q : quests.getMissions()) {
            if (q != null) {
                s.append(' ').append(q.getId()).append(':').append(q.getState());
            }
        }
        s.append(" current ").append(quests.getSelectedIndex()).append("\nroutes");
        for (int[] node : game.planeMap.getNodes()) {
            s.append(' ').append(node[5]);
        }
        s.append("\nflags ").append(Arrays.toString(Actor.getMapFlags()));
        s.append("\nunits ").append(Arrays.deepToString(Actor.getUnitStates()));
        return s.toString();
    }

    @Test
    public void innKeeperSavesTheGameInTheChosenSlot() throws Exception {
        emu = Emulator.newGame();
        GameEngine game = emu.game;
        besideTheInnKeeper(0);
        openTheSaveScreen();
        // 无记录 is the text of a slot never saved.
        assertEquals("无记录", game.saveData.getSlotText(0));
        assertEquals("无记录", game.saveData.getSlotText(1));

        emu.tap(-5);
        // The slot text turns to today's date once the save is written.
        emu.waitFor("the save", () -> today().equals(game.saveData.getSlotText(0)));
        assertEquals("无记录", game.saveData.getSlotText(1));
        assertFalse(game.saveData.isSlotEmpty(0));
        assertTrue("the saved notice shows", ((CountdownTimer) Emulator.field(game.hud, "saveTimer")).isRunning());

        // Pressing -7 leaves for the map; its release would then open the right menu there, as it
        // does after the flight map and the music screen.
        emu.press(-7);
        emu.waitForState(30);
    }

    @Test
    public void continueFromTheTitleResumesTheSavedGame() throws Exception {
        emu = Emulator.newGame();
        GameEngine game = emu.game;
        // Setup with the program's own calls: a game worth saving on map 2, beside its inn keeper.
        besideTheInnKeeper(2);
        emu.setUp(() -> {
            Actor hero = game.actors[0];
            // Each pass adds exactly the experience the level needs, so the loop ends on level 5.
            while (hero.levelCounter.getCurrent() < 5) { // level-ups, the skill learnt at level 5
                hero.addExperience(hero.expCounter.getMax());
            }
            // Odd amounts of experience, health and mana give the snapshot values a fresh game
            // never has.
            hero.addExperience(7);
            hero.hpCounter.offsetCurrent(-9);
            hero.mpCounter.offsetCurrent(-4);
            hero.setSlot(2, 107);
            emu.joinSecondMember().setSlot(3, 135);
            BackpackPanel bag = (BackpackPanel) game.panels[0];
            bag.addItems(201, 3);
            bag.addItems(202, 2);
            bag.giveItem(110);
            bag.addMoney(123); // gold
            MissionPanel quests = (MissionPanel) game.panels[3];
            quests.accept(new Quest(3));
            quests.accept(new Quest(4));
            quests.setQuestState(4, 2);
            quests.setSelectedIndex(4);
            game.planeMap.markVisited(2); // the flight route of map 2
            Actor.setFlag(5, (byte) 1);
            Actor.setUnitState(0, 1, false, game.world); // Uther leaves the palace
        });
        openTheSaveScreen();
        // The snapshot is taken before the save, so it holds the state the record must bring back.
        String saved = snapshot(game);
        emu.tap(-5);
        emu.waitFor("the save", () -> today().equals(game.saveData.getSlotText(0)));
        // The map flags are static and outlive the restart in this JVM: change one, so only the
        // record can bring the saved ones back.
        Actor.setFlag(7, (byte) 1);

        restart();
        openTheSlotList();
        assertEquals(today(), emu.game.saveData.getSlotText(0));
        assertEquals("无记录", emu.game.saveData.getSlotText(1));
        // The slot list's cursor starts on slot 0, which -6 loads.
        emu.tap(-6);
        emu.waitForState(30);
        assertEquals(saved, snapshot(emu.game));
    }

    @Test
    public void overwritingASavedSlotIsWarnedAndTheSecondSlotIsKeptApart() throws Exception {
        emu = Emulator.newGame();
        GameEngine game = emu.game;
        besideTheInnKeeper(0);
        openTheSaveScreen();
        emu.tap(-2);
        // Down moves the save cursor to the second slot, which is still empty and shows no
        // warning.
        assertEquals(1, game.hud.getSlotIndex());
        assertFalse(warningShown());

        emu.tap(-5);
        emu.waitFor("the save", () -> today().equals(game.saveData.getSlotText(1)));
        assertEquals("无记录", game.saveData.getSlotText(0));
        // Saving slot 1 leaves slot 0 with no record.
        assertTrue(game.saveData.isSlotEmpty(0));
        // The cursor is still on slot 1, now saved, so the overwrite warning shows. Moving up to
        // empty slot 0 hides it.
        assertTrue(warningShown());
        emu.tap(-1);
        assertEquals(0, game.hud.getSlotIndex());
        assertFalse(warningShown());
    }

    @Test
    public void theSlotListLoadsOnlyASavedSlot() throws Exception {
        emu = Emulator.newGame();
        GameEngine game = emu.game;
        // Setup with the program's own calls: the game saved in slot 2 only.
        emu.setUp(() -> {
            // The state is saved straight into slot index 1 with the program's own calls, without
            // the inn.
            game.saveData.captureState(game.actors, game.world, (BackpackPanel) game.panels[0], (MissionPanel) game.panels[3],
                    game.planeMap);
            game.saveData.save(1);
        });

        restart();
        openTheSlotList();
        assertEquals("无记录", emu.game.saveData.getSlotText(0));
        assertEquals(today(), emu.game.saveData.getSlotText(1));
        emu.tap(-6);
        emu.frames(10);
        // -6 on the empty first slot leaves the title state 10 in place and starts no game.
        assertEquals("an empty slot is not loaded", 10, emu.game.getState());
        assertFalse(emu.game.started);

        // -4 moves the slot list to the second slot.
        emu.tap(-4);
        assertEquals(1, emu.game.hud.getSlotIndex());
        emu.tap(-6);
        emu.waitForState(30);
        // Loading slot 1 writes nothing into slot 0.
        assertEquals("无记录", emu.game.saveData.getSlotText(0));
    }
}
