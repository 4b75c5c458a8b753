/*
 * Starts the app with no radio and checks that both the Chat screen and the Send application
 * screen open showing "Searching...", and that Back returns to the menu each time.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Phone;

import org.junit.Test;

public class BluetoothOffTest {

    @Test
    public void withBluetoothOffChatAndSendKeepSearchingAndBackWorks() throws Exception {
        Phone.startWithoutRadio();
        Phone.press("OK");
        Phone.shown("ChatHub: menu");
        Phone.choose(0);
        assertEquals("Searching...", ((List) Phone.shown("ChatHub: users")).getString(0));
        Phone.press("Back");
        Phone.shown("ChatHub: menu");
        // When the inquiry cannot start, the sender's show() logs the failure and the placeholder
        // row stays.
        Phone.choose(2);
        assertEquals("Searching...", ((List) Phone.shown("Send application")).getString(0));
        Phone.press("Back");
        Phone.shown("ChatHub: menu");
    }
}
