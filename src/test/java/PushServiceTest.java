/*
 * Checks that a btgoep server opened on localhost with a custom UUID is found by a search for the
 * Object Push UUID 0x1105 from a second emulator stack. It also checks that the OBEX CONNECT reply
 * sets the client's packet size.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.lcdui.Phone;

import org.junit.Test;

import com.intel.bluetooth.EmulatorTestsHelper;

public class PushServiceTest {

    @Test
    public void aServerOpenedOnLocalhostIsFoundByASearchForObjectPushAndAnswersItsClient() throws Exception {
        Phone.start();
        BtServerConnection server = (BtServerConnection) BtConnector.open(
                "btgoep://localhost:0123456789abcdef0123456789abcdef;name=Push");

        AtomicReference<String> url = new AtomicReference<>();
        AtomicInteger packetSize = new AtomicInteger();
        Thread client = EmulatorTestsHelper.runNewEmulatorStack(() -> {
            try {
                url.set(LocalDevice.getLocalDevice().getDiscoveryAgent().selectService(new UUID(0x1105L),
                        ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false));
                PacketConnection connection = (PacketConnection) BtConnector.open(url.get());
                connection.connect(null);
                packetSize.set(connection.getBufferSize());
                connection.close();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Blocks until the client's first packet arrives, then checks that it is CONNECT (0x80).
        assertEquals(0x80, server.readPacket()[0] & 0xFF);
        // Success with version 0x10, flags 0 and the maximum packet length bytes 0x20 0x00, which
        // the client reads as 0x2000 = 8192.
        server.writePacket(0xA0, new byte[] {0x10, 0, 0x20, 0});
        // Joined only after the answer is written, because the client waits inside connect for it.
        client.join();
        server.close();
        // The URL that was found must point at the app's own address, where the server runs.
        assertTrue(url.get(), url.get().contains("://" + BluetoothChat.instance.localAddress + ":"));
        assertEquals(0x2000, packetSize.get());
    }
}
