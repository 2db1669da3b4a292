package unnamed;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

import GardaVex.MyMidlet;

/** Boots MicroEmulator in the test JVM (as its Headless runner does) and drives the real MIDlet. */
final class Emulator {

    /**
     * Also marks that boot has run. It is set once and kept, so the device, the display and the
     * record stores live for the whole JVM and every test shares them.
     */
    private static MemoryRecordStoreManager stores;

    final MyMidlet midlet;
    final Canvas canvas;
    final GameEngine game;

    private Emulator(MyMidlet midlet, Canvas canvas, GameEngine game) {
        this.midlet = midlet;
        this.canvas = canvas;
        this.game = game;
    }

    /**
     * Synchronized and run at most once per JVM; later calls return at once because stores is
     * already set.
     */
    private static synchronized void boot() throws Exception {
        if (stores != null) {
            return;
        }
        final NoUiDisplayComponent display = new NoUiDisplayComponent();
        final J2SEInputMethod input = new J2SEInputMethod();
        // A minimal host: no window, the J2SE display and fonts, resources from the test class
        // path, and every platform request refused.
        EmulatorContext context = new EmulatorContext() {
            private final J2SEDeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final J2SEFontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return Emulator.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        Common common = new Common(context);
        stores = new MemoryRecordStoreManager();
        common.setRecordStoreManager(stores);
        // The 320 by 240 display rectangle set next is the screen size the tests rely on;
        // MapTest.markerOver paints into an image of the same size.
        common.setDevice(DeviceImpl.create(context, Emulator.class.getClassLoader(),
                DeviceImpl.RESIZABLE_LOCATION, J2SEDevice.class));
        ((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay())
                .setDisplayRectangle(new Rectangle(0, 0, 320, 240));
    }

    /** Starts MyMidlet as the host does; record stores are kept when keepSaves is set. */
    static Emulator start(boolean keepSaves) throws Exception {
        boot();
        // Stores are emptied before the MIDlet starts and reads them. With keepSaves it sees what
        // an earlier start in this JVM wrote.
        if (!keepSaves) {
            stores.deleteStores();
        }
        // The context is bound to this thread only while MyMidlet is built and started, then
        // cleared, so the next start binds a fresh one.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        MyMidlet midlet = new MyMidlet();
        MIDletBridge.setCurrentMIDlet(midlet);
        MIDletBridge.getMIDletAccess(midlet).startApp();
        MIDletBridge.setThreadMIDletContext(null);
        // getDeclaredField sees only the exact class: canvas must be declared in MyMidlet, and
        // engine in the canvas's runtime class rather than a superclass.
        Field main = MyMidlet.class.getDeclaredField("canvas");
        main.setAccessible(true);
        Canvas canvas = (Canvas) main.get(midlet);
        Field world = canvas.getClass().getDeclaredField("engine");
        world.setAccessible(true);
        return new Emulator(midlet, canvas, (GameEngine) world.get(canvas));
    }

    static Emulator start() throws Exception {
        return start(false);
    }

    /** Starts the MIDlet and waits until the title menu takes keys. */
    static Emulator title(boolean keepSaves) throws Exception {
        Emulator emu = start(keepSaves);
        // State 10 alone is not enough: keys are taken only once the title menu exists and reports
        // ready.
        emu.waitForState(10);
        emu.waitFor("title menu", () -> {
            Object menu = field(emu.game, "titleMenu");
            return menu != null && (Boolean) field(menu, "ready");
        });
        return emu;
    }

    /** Title, new game, opening story skipped, first dialog and hint paged: the map (state 30). */
    static Emulator newGame() throws Exception {
        Emulator emu = title(false);
        emu.tap(-5);
        emu.waitForState(110);
        // Only a release is sent; the story is skipped on the key's release, and FrontEndTest
        // relies on the same thing.
        emu.release(-7);
        emu.waitForState(130);
        emu.pageUntil(30);
        return emu;
    }

    /**
     * Runs a setup step made of the program's own calls on the display's thread (which paints)
     * while state 50 keeps the game loop off the map, then goes back to the map.
     */
    void setUp(Runnable step) {
        // Two frames (80 ms) after setting state 50 let the loop see it before the step runs.
        game.setState(50);
        frames(2);
        // callSerially queues the step behind pending events, and settle queues another call after
        // it. On return the step has run, unless it took over 5 seconds.
        Display.getDisplay(midlet).callSerially(step);
        settle();
        game.setState(30);
        frames(2);
    }

    /** Setup: puts the party on a map tile with the program's own placeOnTile. */
    void place(int map, int row, int col) {
        setUp(() -> game.actors[0].placeOnTile(game.world, -1, map, row, col));
    }

    /** Setup: the second member joins, following the leader, as quest 5 and dialog 6000 make her. */
    Actor joinSecondMember() {
        // The member is fully linked before it goes into slot 1, so nothing reading the slot sees
        // it without a leader.
        Actor member = new Actor(1, game);
        member.setVisible(true);
        member.setLeader(game.actors[0]);
        game.actors[1] = member;
        return member;
    }

    /** Presses fire, a tap at a time, until the game reaches the state. */
    void pageUntil(int state) {
        // At most 40 taps of about 18 frames each, over 28 seconds of sleep, then the state is
        // asserted.
        for (int i = 0; i < 40 && game.getState() != state; i++) {
            tap(-5);
            frames(15);
        }
        Assert.assertEquals(state, game.getState());
    }

    /**
     * Ends the game loop threads (the MIDlet has no way to stop them), so that the next test's
     * engine runs alone.
     */
    @SuppressWarnings("deprecation")
    void stop() {
        // A game loop thread is found by MainCanvas.run anywhere on its stack, which also holds
        // while it sleeps between frames. Each thread is stopped once.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().equals("GardaVex.MainCanvas") && e.getMethodName().equals("run")) {
                    t.stop();
                    break;
                }
            }
        }
    }

    /**
     * Hands a key event to the display, as the host does, and waits until the display's thread
     * (which also paints) has handled it.
     */
    private void key(boolean pressed, int code) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        if (pressed) {
            display.keyPressed(code);
        } else {
            display.keyReleased(code);
        }
        // Waiting here lets a test assert a key's effect right after sending it.
        settle();
    }

    /**
     * Waits (bounded) until the display's thread has handled the events queued so far; once the
     * MIDlet has ended, nothing runs them any more.
     */
    void settle() {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(done::countDown);
        try {
            // The result of await is ignored: after 5 seconds this returns without failing, as
            // happens once the MIDlet has ended.
            done.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    void press(int code) {
        key(true, code);
    }

    void release(int code) {
        key(false, code);
    }

    /** A key tap: press, then release a frame later. */
    void tap(int code) {
        // With settle after each key, a tap sleeps 3 frames (120 ms) plus the display thread's
        // handling.
        press(code);
        frames(1);
        release(code);
        frames(2);
    }

    void frames(int n) {
        try {
            // One frame is 40 ms, so frames(15) sleeps 600 ms.
            Thread.sleep(40L * n);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits (bounded) until the condition holds. */
    void waitFor(String what, BooleanSupplier condition) {
        // 20 seconds, about 500 one-frame polls. On timeout the test fails with the current game
        // state in the message.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                Assert.fail("timed out waiting for " + what + " (state " + game.getState() + ")");
            }
            frames(1);
        }
    }

    /** Reads a field of the game's objects that the program keeps private. */
    static Object field(Object target, String name) {
        // Searches the class, then each superclass, and the first field of that name wins. A field
        // in a subclass hides one of the same name above it; no match at all fails the test.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** Setup: sets a field of the game's objects that the program keeps private. */
    static void set(Object target, String name, Object value) {
        try {
            // Unlike field, only the target's own class is searched, so a field declared in a
            // superclass fails the test.
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    int subState() {
        return (Integer) field(game, "subState");
    }

    void waitForState(int state) {
        waitFor("state " + state, () -> game.getState() == state);
    }
}
