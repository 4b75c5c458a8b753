/*
 * Runs the app beside a second emulated phone and checks a chat in both directions over RFCOMM.
 * The main thread opens the user list, then runs otherPhone on a new emulator stack and rethrows
 * whatever that thread reports. otherPhone first serves the app's chat UUID so the app connects
 * out to it, then types on the app's chat screen, and then connects in to the app's own server.
 * Each exchange is one UTF string each way: a timestamp, two "%separator%" marks around an empty
 * part, then %sep% message records or "nomessage".
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Phone;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import com.intel.bluetooth.EmulatorTestsHelper;

public class ChatTest {

    @Test
    public void messagesGoBothWaysWithAPhoneNearby() throws Throwable {
        Phone.start();
        Phone.press("OK");
        Phone.shown("ChatHub: menu");
        Phone.choose(0);
        assertEquals("Searching...", ((List) Phone.shown("ChatHub: users")).getString(0));

        // Preset to an error so the test fails if the other thread ends without reaching either
        // set call.
        AtomicReference<Throwable> failure = new AtomicReference<>(new AssertionError("the other phone did not run"));
        EmulatorTestsHelper.runNewEmulatorStack(() -> {
            try {
                otherPhone();
                failure.set(null);
            } catch (Throwable e) {
                failure.set(e);
            }
        }).join();
        // Failures inside the other stack's thread are rethrown here, where JUnit can see them.
        if (failure.get() != null) {
            throw failure.get();
        }
    }

    /** A second device on the radio, speaking the app's own wire form. */
    private static void otherPhone() throws Exception {
        LocalDevice me = LocalDevice.getLocalDevice();
        // General discoverable, so the app's inquiry finds this device.
        me.setDiscoverable(DiscoveryAgent.GIAC);
        String appAddress = BluetoothChat.instance.localAddress;

        // the app finds this phone and exchanges lists and messages with it
        StreamConnectionNotifier server = (StreamConnectionNotifier) Connector.open(
                "btspp://localhost:" + BluetoothChat.chatUuid + ";name=BluetoothChat");
        StreamConnection link = server.acceptAndOpen();
        DataInputStream in = link.openDataInputStream();
        // The app holds no messages for this phone yet, so its request ends in "nomessage".
        assertTrue(in.readUTF().endsWith("%separator%nomessage"));
        DataOutputStream out = link.openDataOutputStream();
        // One message to the app with id 4711; the part between the two separators is left empty.
        out.writeUTF(new Date().getTime() + "%separator%%separator%" + me.getBluetoothAddress() + "%sep%"
                + appAddress + "%sep%hello app%sep%4711%sep%" + new Date().getTime());
        out.flush();
        // a link is let go when it and its streams are closed
        in.close();
        out.close();
        link.close();
        server.close();

        // The app is still showing the user list opened by the main thread.
        List users = (List) Phone.current();
        // This phone appears as row 1, with "(1)" after its name for the one message it sent.
        Phone.waitFor(() -> users.size() == 2 && users.getString(1).equals(me.getFriendlyName() + " (1)"));
        Phone.choose(1);
        Form chat = (Form) Phone.shown("Chat with " + me.getFriendlyName());
        // The received message is shown under the sender's friendly name.
        assertTrue(Phone.text(chat).contains(" " + me.getFriendlyName() + " : hello app"));
        ((TextField) chat.get(0)).setString("hi other");
        Phone.press("Send");
        Phone.waitFor(() -> Phone.text(chat).contains(" : hi other"));
        ((TextField) chat.get(0)).setString("half typed");

        // this phone connects to the app's server: the answer carries the message once, even
        // after a link cut before the answer; text being typed stays when a message arrives
        String url = me.getDiscoveryAgent().selectService(BluetoothChat.chatUuid,
                ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
        ((StreamConnection) Connector.open(url)).close();
        // The bare open and close just before this is the cut link; this exchange must still carry
        // "hi other", addressed from the app to this phone.
        assertTrue(exchange(url, me.getBluetoothAddress() + "%sep%" + appAddress + "%sep%again%sep%4712%sep%0")
                .contains(appAddress + "%sep%" + me.getBluetoothAddress() + "%sep%hi other%sep%"));
        Phone.waitFor(() -> Phone.text(chat).contains(" : again"));
        // An arriving message must leave the text being typed in place.
        assertEquals("half typed", ((TextField) chat.get(0)).getString());
        // "hi other" was handed over once and must not come again in the next answer.
        assertFalse(exchange(url, "nomessage").contains("hi other"));
    }

    /**
     * Opens a fresh link, sends one request in the exchange form, reads one UTF answer and closes
     * everything.
     */
    private static String exchange(String url, String messages) throws Exception {
        StreamConnection link = (StreamConnection) Connector.open(url);
        DataOutputStream out = link.openDataOutputStream();
        out.writeUTF(new Date().getTime() + "%separator%%separator%" + messages);
        out.flush();
        DataInputStream in = link.openDataInputStream();
        String answer = in.readUTF();
        in.close();
        out.close();
        link.close();
        return answer;
    }
}
