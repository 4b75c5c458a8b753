import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.lcdui.Phone;

import org.junit.Test;

import com.intel.bluetooth.EmulatorTestsHelper;

public class PushServiceTest {

    @Test
    public void aServerOpenedOnLocalhostIsFoundByASearchForObjectPush() throws Exception {
        Phone.start();
        assertTrue(BtConnector.open("btgoep://localhost:0123456789abcdef0123456789abcdef;name=Push")
                instanceof BtServerConnection);

        AtomicReference<String> url = new AtomicReference<>();
        EmulatorTestsHelper.runNewEmulatorStack(() -> {
            try {
                url.set(LocalDevice.getLocalDevice().getDiscoveryAgent().selectService(new UUID(0x1105L),
                        ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).join();
        assertTrue(url.get(), url.get().contains("://" + BluetoothChat.instance.localAddress + ":"));
    }
}
