/*
 * Walks the start-up path: the splash screen, the main menu, Help and About with Back, a failed
 * browser launch, and Exit, after which the app's static instance is cleared.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Phone;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashMenuInfoScreensWebsiteAndExit() throws Exception {
        Phone.start();
        Form splash = (Form) Phone.current();
        assertTrue(splash.get(0) instanceof ImageItem);
        assertEquals("\nWellcome!\n", Phone.text(splash));

        Phone.press("OK");
        List menu = (List) Phone.shown("ChatHub: menu");
        // Indexes used across these tests: 0 Chat, 1 the browser, 2 sending the app, 3 the SMS
        // form, 4 Help, 5 About.
        assertEquals(6, menu.size());
        assertEquals("Chat", menu.getString(0));

        Phone.choose(4);
        assertEquals("For help mail to info@chathub.example\n", Phone.text(Phone.shown("Help")));
        Phone.press("Back");
        Phone.shown("ChatHub: menu");
        Phone.choose(5);
        assertEquals("Free bluetooth chat.\n", Phone.text(Phone.shown("About")));
        Phone.press("Back");
        Phone.shown("ChatHub: menu");

        // no browser here
        Phone.choose(1);
        // With no browser available, an untitled screen reports the failure.
        assertEquals("Could not open the browser.\n", Phone.text(Phone.shown("")));
        Phone.press("Back");
        Phone.shown("ChatHub: menu");

        Phone.press("Exit");
        // Exit leaves BluetoothChat.instance null.
        assertNull(BluetoothChat.instance);
    }
}
