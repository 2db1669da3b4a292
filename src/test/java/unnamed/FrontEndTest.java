package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FrontEndTest {

    @Test
    public void launchShowsTheSplashThenTheTitleMenu() throws Exception {
        Emulator emu = Emulator.start();
        assertEquals(0, emu.game.getState());
        emu.waitForState(10);
    }
}
