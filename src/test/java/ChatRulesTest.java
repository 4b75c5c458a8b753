/*
 * Runs the app once for the whole class, records its Bluetooth address, and checks DeviceRegistry
 * and PeerList directly against hand-written wire strings. The registry tests cover reading a
 * peer's list, writing a list back, and expiry. The message tests cover duplicates, forwarding to
 * a third phone, unread counts and round trips. Each message takes five %sep% fields: sender,
 * target, text, id and timestamp.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import javax.microedition.lcdui.Phone;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the chat's exchanges rest on, in the running app. */
public class ChatRulesTest {

    static String me;

    @BeforeClass
    public static void startApp() throws Exception {
        Phone.start();
        // Needed because loadFrom skips the local address, and some messages below are addressed
        // to this phone.
        me = BluetoothChat.instance.localAddress;
    }

    @Test
    public void registryReadsAPeersListSkippingItselfAndKnownDevicesAndWritesItsOwn() {
        DeviceRegistry peers = new DeviceRegistry();
        peers.addPeer("0B00000000B1");
        // Phone C is new, the record carrying this phone's address is skipped, and B1 is already
        // known from addPeer, so its name stays the address; dTime 500 turns Phone C's 1000 into
        // 1500.
        peers.loadFrom("Phone C%sep%0B00000000C1%sep%1000%sep%Me%sep%" + me + "%sep%1000%sep%Other B%sep%0B00000000B1%sep%1000", 500);
        // All, B1 and Phone C.
        assertEquals(3, peers.entries.size());
        assertEquals("0B00000000B1", peers.getNameFor("0B00000000B1"));
        assertEquals("Phone C", peers.getNameFor("0B00000000C1"));
        assertEquals("nourl", peers.getEntry(2).url);
        assertEquals(1500, peers.getEntry(2).timestamp);
        // An unknown address comes back as its own name.
        assertEquals("0B00000000X1", peers.getNameFor("0B00000000X1"));

        String list = peers.toString();
        // B1 is written first, with its address as its name, then Phone C with its shifted time;
        // All is left out.
        assertTrue(list.endsWith("%sep%Phone C%sep%0B00000000C1%sep%1500"));
        DeviceRegistry reader = new DeviceRegistry();
        // A fresh registry reads that output back with dTime 0.
        reader.loadFrom(list, 0);
        assertEquals("Phone C", reader.getNameFor("0B00000000C1"));
        // An empty string adds no fields, so the count stays at All plus the two records just
        // read.
        reader.loadFrom("", 0);
        assertEquals(3, reader.entries.size());
    }

    @Test
    public void expiryDropsDevicesNotSeenFor15MinutesButKeepsAll() {
        DeviceRegistry peers = new DeviceRegistry();
        DeviceEntry old = new DeviceEntry();
        old.name = "Old";
        old.address = "0B00000000D1";
        old.url = "btspp://0B00000000D1:1";
        // Sixteen minutes ago, one minute past the 900000 ms limit.
        old.timestamp = new Date().getTime() - 16 * 60 * 1000;
        peers.addOrUpdate(old);
        peers.addPeer("0B00000000E1");
        peers.removeExpired();
        // Old is dropped, All survives even though its timestamp is 0, and the just-seen E1 moves
        // up to index 1.
        assertEquals(2, peers.entries.size());
        assertEquals("All", peers.getNameFor("0000"));
        assertEquals("0B00000000E1", peers.getEntry(1).address);
    }

    @Test
    public void messagesForAThirdPhoneGoOnButNotBackAndCountAsUnread() {
        long now = new Date().getTime();
        PeerList messages = new PeerList();
        // Three messages from A: one for phone C, one for this phone and one for everyone (0000).
        String fromA = "A%sep%C%sep%to C%sep%1%sep%" + now
                + "%sep%A%sep%" + me + "%sep%to me%sep%2%sep%" + now
                + "%sep%A%sep%0000%sep%to all%sep%3%sep%" + now;
        // The same text parsed twice, then the "nomessage" marker, must leave three entries.
        messages.parseEntries(fromA, "A", 0, true);
        messages.parseEntries(fromA, "A", 0, true);
        messages.parseEntries("nomessage", "A", 0, true);
        assertEquals(3, messages.entries.size());
        // Unread counts as asserted: one under sender A, one under 0000 for the broadcast, and
        // none under C, whose message only passes through.
        assertEquals(1, messages.countMatches("A"));
        assertEquals(1, messages.countMatches("0000"));
        assertEquals(0, messages.countMatches("C"));

        // Nothing goes back to A, while C is due its own message and the broadcast.
        assertEquals(0, messages.countVisible("A"));
        assertEquals(2, messages.countVisible("C"));
        PeerList atC = new PeerList();
        // What is written for C parses into two entries, with the broadcast second and its text,
        // id and timestamp intact.
        atC.parseEntries(messages.serializeVisible("C"), "B", 0, true);
        assertEquals(2, atC.entries.size());
        assertEquals("to all", atC.getEntry(1).text);
        assertEquals("3", atC.getEntry(1).id);
        assertEquals(now, atC.getEntry(1).timestamp);
        // After addSourceToMatches("C"), countVisible for C drops to 0, so C is not sent the same
        // messages twice.
        messages.addSourceToMatches("C");
        assertEquals(0, messages.countVisible("C"));
    }

    @Test
    public void ownMessagesEachGoOutOnceWithTheirOwnId() {
        PeerList messages = new PeerList();
        for (int i = 0; i < 2; i++) {
            SessionInfo message = new SessionInfo();
            message.name = me;
            message.address = "0B00000000B1";
            message.text = "hi " + i;
            // Both messages come from this phone, go to B1, and are added through addEntry rather
            // than parsed.
            messages.addEntry(message, "", false);
        }
        assertEquals(2, messages.countVisible("0B00000000B1"));
        // The written text must contain no "null", which the test takes to mean each message was
        // given an id.
        assertFalse(messages.serializeVisible("0B00000000B1").contains("null"));
        messages.addSourceToMatches("0B00000000B1");
        assertEquals(0, messages.countVisible("0B00000000B1"));
        // No unread count remains for B1 either.
        assertEquals(0, messages.countMatches("0B00000000B1"));
    }

    @Test
    public void aListWritesItsMessagesSoThatTheyReadBackAndAnEmptyListWritesNothing() {
        PeerList messages = new PeerList();
        // An empty list writes an empty string, both in full and for a single target.
        assertEquals("", messages.toString());
        assertEquals("", messages.serializeVisible("0B00000000B1"));
        // Two messages in the five-field form; toString's output must parse back to the same two,
        // with the second timestamp still 6.
        messages.parseEntries("A%sep%B%sep%one%sep%1%sep%5%sep%A%sep%B%sep%two%sep%2%sep%6", "A", 0, true);
        PeerList copy = new PeerList();
        copy.parseEntries(messages.toString(), "A", 0, true);
        assertEquals(2, copy.entries.size());
        assertEquals(6, copy.getEntry(1).timestamp);
    }
}
