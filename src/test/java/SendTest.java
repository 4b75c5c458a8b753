/*
 * Runs the app once for the class and tests sending the jar. A receiver on a second emulator stack
 * stores pushed files in a temporary folder, and the received copy must match the built jar byte
 * for byte. A second test reads a resource of exactly 1024 bytes and sends to an absent device.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Phone;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.intel.bluetooth.EmulatorTestsHelper;

public class SendTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startApp() throws Exception {
        Phone.start();
    }

    @Test
    public void theAppsJarReachesAPhoneThatReceivesPushedFiles() throws Exception {
        EmulatorTestsHelper.runNewEmulatorStack(() -> {
            try {
                ObexReceiver.main(new String[] {folder.getRoot().getPath()});
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        Phone.press("OK");
        Phone.shown("ChatHub: menu");
        Phone.choose(2);
        List devices = (List) Phone.shown("Send application");
        // Waits for the first device row, which replaces the "Searching..." placeholder.
        Phone.waitFor(() -> !devices.getString(0).equals("Searching..."));
        // Choosing row 0 starts the Object Push service search on that device.
        Phone.choose(0);
        Phone.shown("ChatHub: menu");

        byte[] app = Files.readAllBytes(new File("target/classes/BluetoothChat.jar").toPath());
        File received = new File(folder.getRoot(), "BluetoothChat.jar");
        // Polls until the file reaches full size before comparing its contents.
        Phone.waitFor(() -> received.length() == app.length);
        assertArrayEquals(app, Files.readAllBytes(received.toPath()));
    }

    @Test
    public void aResourceOfWholeKilobytesIsReadWholeAndAFailedSendIsReported() throws Exception {
        Files.write(new File("target/test-classes/kilobyte.bin").toPath(), new byte[1024]);
        // A size that is a whole number of kilobytes must come back complete.
        assertEquals(1024, BluetoothChat.instance.readResource("/kilobyte.bin").length);

        // No device answers at this address, so the send must fail and be logged.
        new DataSender(BluetoothChat.instance.profile, new byte[1], "btgoep://0B10000000FF:1");
        Phone.waitFor(() -> Phone.text(BluetoothChat.instance.log).contains("Sending failed"));
    }
}
