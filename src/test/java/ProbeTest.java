import org.junit.Test;
import javax.microedition.rms.RecordStore;
public class ProbeTest {
    @Test public void probe() throws Exception {
        Emu.bootToMenu();
        Emu.play(1);
        Emu.debug(); Emu.press('*');
        Emu.waitFor("saved", 5000, () -> GameScreen.settings[11] == 1);
        Thread t = GameScreen.gameThread;
        Emu.stop();
        System.out.println("alive " + t.isAlive() + " stores " + java.util.Arrays.toString(RecordStore.listRecordStores()) + " mgr " + org.microemu.MIDletBridge.getRecordStoreManager());
        Emu.boot();
        System.out.println("mgr " + org.microemu.MIDletBridge.getRecordStoreManager() + " stores " + java.util.Arrays.toString(RecordStore.listRecordStores()) + " settings " + java.util.Arrays.toString(GameScreen.settings));
        Thread.sleep(1500);
        System.out.println("later stores " + java.util.Arrays.toString(RecordStore.listRecordStores()) + " settings " + java.util.Arrays.toString(GameScreen.settings) + " threads " + Thread.getAllStackTraces().keySet().stream().filter(x -> x.getName().startsWith("Thread-")).map(x -> x.getName() + x.isAlive()).collect(java.util.stream.Collectors.toList()));
        Emu.stop();
    }
}
