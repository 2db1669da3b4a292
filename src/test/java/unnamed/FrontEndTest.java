/*
 * Boots the MIDlet in MicroEmulator through Emulator, then drives the launch, title menu,
 * new-game, map-menu, pause and ending paths with real key events and checks the engine's state
 * numbers and private fields by reflection. Each test stores its Emulator in emu so the @After
 * method can end the game-loop threads before the next test builds a fresh engine. The helpers at
 * the end read the title menu, the dialog and the music player, and step the title bar one entry
 * at a time.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class FrontEndTest {

    private Emulator emu;

    @After
    public void stopGame() {
        // emu stays null when start threw before assigning it, so there is nothing to stop then.
        if (emu != null) {
            emu.stop();
        }
    }

    // ---- the jobs ----

    @Test
    public void launchShowsTheSplashThenTheTitleMenu() throws Exception {
        // start() does not wait, so the engine is still in state 0 here.
        emu = Emulator.start();
        assertEquals(0, emu.game.getState());
        SplashScreen splash = emu.game.splashScreen;
        // The splash's stage byte reaches 1 while the state is still 0, so a second splash stage
        // shows before the title.
        emu.waitFor("the second logo", () -> (Byte) Emulator.field(splash, "stage") == 1);
        assertEquals(0, emu.game.getState());
        emu.waitForState(10);
        emu.waitFor("the splash dropped", () -> emu.game.splashScreen == null);
        assertNotNull(title());
    }

    @Test
    public void titleMenuBrowsesSixEntriesWithParticles() throws Exception {
        emu = Emulator.title(false);
        MainMenu menu = title();
        // The first particle's y is read before browsing, so the wait below sees the particles
        // fall while keys are handled.
        Object[] particles = (Object[]) Emulator.field(Emulator.field(menu, "particles"), "particles");
        int y = (Integer) Emulator.field(particles[0], "y");
        select(1);
        emu.tap(-1);
        waitForEntry(0);
        // up from the first entry wraps to the last (exit)
        emu.tap(-1);
        // Up from entry 0 wraps to entry 5, the last of the six frames checked below.
        waitForEntry(5);
        emu.waitFor("the falling particles", () -> (Integer) Emulator.field(particles[0], "y") != y);
        assertEquals(6, ((Object[]) Emulator.field(menu, "frames")).length);
    }

    @Test
    public void helpAndAboutOpenAndGoBackToTheTitle() throws Exception {
        emu = Emulator.title(false);
        select(3);
        emu.tap(-5);
        assertEquals(3, menuState());
        emu.tap(-7);
        assertEquals(1, menuState());
        // Going back resets the selection to entry 0, so select(4) walks down from the top again.
        assertEquals(0, (int) (Integer) Emulator.field(title(), "selectedIndex"));
        select(4);
        emu.tap(-5);
        assertEquals(2, menuState());
        emu.tap(-7);
        assertEquals(1, menuState());
        assertEquals(10, emu.game.getState());
    }

    @Test
    public void musicIsSwitchedOnAndOffFromTheTitle() throws Exception {
        emu = Emulator.title(false);
        select(2);
        emu.tap(-5);
        assertEquals(5, menuState());
        // Music starts switched off in a fresh game, so the first left soft tap turns it on.
        assertFalse(emu.game.musicOn);
        emu.tap(-6);
        assertTrue(emu.game.musicOn);
        assertEquals(Player.STARTED, musicState());
        emu.tap(-6);
        assertFalse(emu.game.musicOn);
        // Only STARTED is excluded, since the stopped player's exact state is not checked.
        assertTrue(musicState() != Player.STARTED);
        emu.tap(-7);
        assertEquals(1, menuState());
    }

    @Test
    public void exitFromTheTitleEndsTheMidlet() throws Exception {
        emu = Emulator.title(false);
        // Entry 5 is reached by wrapping up from entry 0, then fire sets the MIDlet's destroyed
        // flag.
        emu.tap(-1);
        waitForEntry(5);
        emu.tap(-5);
        assertTrue((Boolean) Emulator.field(emu.midlet, "destroyed"));
    }

    @Test
    public void newGameLoadsThenSkipsTheStoryToTheFirstDialogHintAndMap() throws Exception {
        emu = Emulator.title(false);
        // press and release are sent without the frame waits of tap, so the loading state 20 is
        // checked before the loader can finish.
        emu.press(-5);
        emu.release(-5);
        assertEquals(20, emu.game.getState());
        emu.waitForState(110);
        // the loading screen leaves state 20 only once the loader is done and progress is 30
        assertNotNull(emu.game.actors[0]);
        assertNotNull(emu.game.world);
        assertNull(title());
        assertFalse(emu.game.started);
        emu.frames(5);
        // Only a release of the right soft key is sent, as newGame does, to skip the opening
        // story.
        emu.release(-7);
        assertEquals(130, emu.game.getState());
        assertEquals(2, emu.subState());
        assertNull(emu.game.introScreen);
        assertTrue(dialog().isActive());
        assertEquals(1005, ((TalkScript) Emulator.field(dialog(), "talk")).getId());
        // paging the dialog to its end brings the hint, paging the hint brings the map
        for (int i = 0; i < 20 && emu.subState() == 2; i++) {
            emu.tap(-5);
            emu.frames(10);
        }
        // Sub-state 10 is the hint that follows the last page of dialog 1005.
        assertEquals(10, emu.subState());
        assertEquals(130, emu.game.getState());
        emu.pageUntil(30);
    }

    @Test
    public void openingStoryEndsByItselfInTheFirstDialog() throws Exception {
        emu = Emulator.title(false);
        emu.tap(-5);
        emu.waitForState(110);
        // waitLong does not fail on timeout, so this assertion reports a story that never ended.
        waitLong(() -> emu.game.getState() != 110);
        assertEquals(130, emu.game.getState());
        assertEquals(2, emu.subState());
        assertEquals(1005, ((TalkScript) Emulator.field(dialog(), "talk")).getId());
    }

    @Test
    public void leftAndRightMenusOpenAndCloseOnTheMap() throws Exception {
        emu = Emulator.newGame();
        // leftMenu is private and read by reflection, while rightMenu is reachable directly.
        FrameStrip left = (FrameStrip) Emulator.field(emu.game, "leftMenu");
        FrameStrip right = emu.game.rightMenu;
        emu.tap(-6);
        assertEquals(40, emu.game.getState());
        assertTrue(left.isActive());
        assertFalse(right.isActive());
        emu.tap(-2);
        emu.tap(-2);
        emu.tap(-2);
        // Three down taps from row 0 select row 3.
        assertEquals(3, left.getSelected());
        // the left soft key chooses the row: the quest panel
        emu.tap(-6);
        assertFalse(left.isActive());
        assertTrue(emu.game.panels[3].isActive());
        emu.tap(-7);
        assertEquals(30, emu.game.getState());
        assertFalse(emu.game.panels[3].isActive());
        // The second right soft tap, now from the map, opens the right menu.
        emu.tap(-7);
        assertEquals(40, emu.game.getState());
        assertTrue(right.isActive());
        assertFalse(left.isActive());
        // row 0 goes back to the game
        emu.tap(-5);
        assertEquals(30, emu.game.getState());
        assertFalse(right.isActive());
    }

    @Test
    public void musicIsSwitchedFromTheRightMenuOnTheMap() throws Exception {
        emu = Emulator.newGame();
        // One down tap and fire open right-menu row 1, the music screen in state 70.
        emu.tap(-7);
        emu.tap(-2);
        emu.tap(-5);
        assertEquals(70, emu.game.getState());
        boolean before = emu.game.musicOn;
        emu.press(-6);
        // The flip is checked right after the press, so it happens on the press, not the release.
        assertEquals(!before, emu.game.musicOn);
        assertEquals(emu.game.musicOn, musicState() == Player.STARTED);
        emu.release(-6);
        emu.press(-6);
        assertEquals(before, emu.game.musicOn);
        assertEquals(emu.game.musicOn, musicState() == Player.STARTED);
        emu.release(-6);
        emu.press(-7);
        assertEquals(30, emu.game.getState());
    }

    @Test
    public void rightMenuGoesBackToTheTitleAndANewGameStartsAgain() throws Exception {
        emu = Emulator.newGame();
        emu.tap(-7);
        emu.tap(-2);
        emu.tap(-2);
        // Row 2 returns to the title and clears the world, the leader and the started flag.
        emu.tap(-5);
        assertEquals(10, emu.game.getState());
        assertNull(emu.game.world);
        assertNull(emu.game.actors[0]);
        assertFalse(emu.game.started);
        // Fire is sent only once the title reports ready, as Emulator.title waits for too.
        emu.waitFor("the title bar", () -> title() != null && (Boolean) Emulator.field(title(), "ready"));
        emu.tap(-5);
        emu.waitForState(110);
        emu.release(-7);
        assertEquals(130, emu.game.getState());
        emu.pageUntil(30);
        assertNotNull(emu.game.world);
    }

    @Test
    public void pauseOpensTheRightMenuAndTheGameResumes() throws Exception {
        emu = Emulator.newGame();
        Object canvas = emu.canvas;
        // pauseApp is called through the MIDlet access as the host does; on the map it opens the
        // right menu.
        MIDletBridge.getMIDletAccess(emu.midlet).pauseApp();
        assertEquals(40, emu.game.getState());
        assertTrue(emu.game.rightMenu.isActive());
        MIDletBridge.getMIDletAccess(emu.midlet).startApp();
        // Resuming keeps the same canvas object, so the engine and its state carry over.
        assertSame(canvas, Emulator.field(emu.midlet, "canvas"));
        emu.tap(-5);
        assertEquals(30, emu.game.getState());
        int x = emu.game.actors[0].x;
        // Holding the key until x changes shows that the game loop still runs after the resume.
        emu.press(-3);
        emu.waitFor("the hero walking", () -> emu.game.actors[0].x != x);
        emu.release(-3);
    }

    @Test
    public void endingPictureThenCreditsThenBackToTheTitle() throws Exception {
        emu = endingDialog();
        // endingDialog leaves sub-state 8, the ending picture; releasing the right soft key moves
        // on to the credits, sub-state 9.
        emu.release(-7);
        emu.waitFor("the credits", () -> emu.game.getState() == 130 && emu.subState() == 9);
        assertNotNull(Emulator.field(emu.game, "subScreen"));
        emu.frames(5);
        // Left soft in the credits drops the sub-screen and world and returns to the title.
        emu.tap(-6);
        assertEquals(10, emu.game.getState());
        assertNull(Emulator.field(emu.game, "subScreen"));
        assertNull(emu.game.world);
        emu.waitFor("the title bar", () -> title() != null && (Boolean) Emulator.field(title(), "ready"));
        emu.tap(-5);
        emu.waitForState(110);
    }

    @Test
    public void creditsGoOnPlayingWithTheRightSoftKey() throws Exception {
        emu = endingDialog();
        emu.release(-7);
        emu.waitFor("the credits", () -> emu.game.getState() == 130 && emu.subState() == 9);
        emu.tap(-7);
        assertNull(Emulator.field(emu.game, "subScreen"));
        assertNull(Emulator.field(emu.game, "storyText"));
        assertNotNull(emu.game.world);
        // Either map state is accepted after the credits close.
        assertTrue(emu.game.getState() == 30 || emu.game.getState() == 40);
    }

    // ---- branches the jobs rest on ----

    @Test
    public void pauseOutsideTheMapChangesNothing() throws Exception {
        emu = Emulator.title(false);
        MIDletBridge.getMIDletAccess(emu.midlet).pauseApp();
        assertEquals(10, emu.game.getState());
        MIDletBridge.getMIDletAccess(emu.midlet).startApp();
        assertEquals(10, emu.game.getState());
        // Five more frames make sure no delayed change leaves the title state.
        emu.frames(5);
        assertEquals(10, emu.game.getState());
    }

    @Test
    public void musicSwitchedOnAtTheTitlePlaysAgainAfterTheLoad() throws Exception {
        emu = Emulator.title(false);
        // Entry 2, fire, left soft to switch music on, right soft back, then fire on entry 0
        // starts a new game.
        select(2);
        emu.tap(-5);
        emu.tap(-6);
        emu.tap(-7);
        waitForEntry(0);
        emu.tap(-5);
        emu.waitForState(110);
        assertTrue(emu.game.musicOn);
        // the loader's last step loads the track again after the scene is ready
        emu.waitFor("the music", () -> musicState() == Player.STARTED);
    }

    // ---- helpers ----

    /**
     * The map, then the last dialog of quest 30: the quest is put in the quest panel and the
     * dialog is started with the program's own calls (reaching it by play takes the whole game);
     * the dialog is paged with fire to the ending picture.
     */
    private Emulator endingDialog() throws Exception {
        // This also sets the emu field, so the @After method stops this game too.
        emu = Emulator.newGame();
        // Quest 30 must be in the quest panel before dialog 30006 starts for its end to reach the
        // ending.
        emu.game.panels[3].accept(new Quest(30));
        emu.game.startDialog(30006);
        // At most 40 fire taps page the dialog while it stays in sub-state 2.
        for (int i = 0; i < 40 && emu.subState() == 2; i++) {
            emu.tap(-5);
            emu.frames(10);
        }
        assertEquals(130, emu.game.getState());
        assertEquals(8, emu.subState());
        // Paging the dialog to its end moves quest 30 to state 2.
        assertTrue(((MissionPanel) emu.game.panels[3]).findQuest(30).isState(2));
        return emu;
    }

    /** Waits for a text that scrolls to its end by itself (longer than Emulator.waitFor allows). */
    private void waitLong(java.util.function.BooleanSupplier condition) {
        // A 90 second bound; on timeout the loop just returns and the caller's assertion reports
        // it.
        long end = System.currentTimeMillis() + 90000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // 25 frames of 40 ms each put one second between checks.
            emu.frames(25);
        }
    }

    private MainMenu title() {
        // Null once a new game has started, as asserted after the load.
        return (MainMenu) Emulator.field(emu.game, "titleMenu");
    }

    private int menuState() {
        return (Integer) Emulator.field(title(), "state");
    }

    private TalkDialog dialog() {
        return (TalkDialog) Emulator.field(emu.game, "talkDialog");
    }

    private int musicState() {
        // The Player sits in a private field of the game's music player; its state is one of the
        // Player constants.
        return ((Player) Emulator.field(emu.game.musicPlayer, "player")).getState();
    }

    /** Moves down the title to the entry, one tap at a time, each after the bar has opened again. */
    private void select(int entry) {
        // Only moves down, so from entry 0 entry 3 takes three taps; the loop has no bound of its
        // own, but each waitForEntry fails after 20 seconds.
        while ((Integer) Emulator.field(title(), "selectedIndex") != entry) {
            emu.tap(-2);
            // Waiting for the target entry before the next tap keeps a tap from reaching the bar
            // while it is still moving.
            waitForEntry(((Integer) Emulator.field(title(), "targetIndex")));
        }
    }

    private void waitForEntry(int entry) {
        // An entry counts as reached only when the selection matches and the bar's phase is back
        // at 10.
        emu.waitFor("title entry " + entry, () -> (Integer) Emulator.field(title(), "selectedIndex") == entry
                && (Integer) Emulator.field(title(), "phase") == 10);
    }
}
