import org.junit.After;
import org.junit.Before;

/** Each test starts at the main menu of a fresh boot, the sound question answered No, and ends the MIDlet. */
public abstract class FromMainMenu {
    @Before
    public void bootToMenu() throws Exception {
        // Each test gets a fresh boot with empty in-memory stores.
        Emu.bootToMenu();
    }

    @After
    public void stop() throws Exception {
        Emu.stop();
    }
}
