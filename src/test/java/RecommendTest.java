/*
 * Redirects standard output to catch the SMS lines the app prints, and restores it after each
 * test. One test drives the recommend form twice, once with a number and once with none. The other
 * calls two vendor-specific SMS senders directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Phone;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RecommendTest {

    static final String TEXT = "Free bluetooth chat - http://chathub.example";

    PrintStream console = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Before
    public void capture() {
        System.setOut(new PrintStream(printed, true));
    }

    @After
    public void release() {
        System.setOut(console);
    }

    @Test
    public void theRecommendationGoesBySmsToTheNumberTyped() throws Exception {
        Phone.start();
        Phone.press("OK");
        Phone.shown("ChatHub: menu");
        // The empty number must send nothing.
        for (String number : new String[] {"5550100", ""}) {
            Phone.choose(3);
            Form form = (Form) Phone.shown("Send");
            // The form's text reads as the recommendation text followed by a newline.
            assertEquals(TEXT + "\n", Phone.text(form));
            ((TextField) form.get(1)).setString(number);
            Phone.press("Send");
            Phone.shown("ChatHub: menu");
        }
        assertTrue(printed.toString().contains("SMS to 5550100: " + TEXT));
        // split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of "SMS to" occurrences, which must be exactly one.
        assertEquals(1, printed.toString().split("SMS to", -1).length - 1);
    }

    @Test
    public void samsungAndSiemensPhonesSendThroughTheirOwnApis() {
        new SamsungSmsSender().sendSms("5550101", "to Samsung");
        new SiemensSmsSender().sendSms("5550102", "to Siemens");
        assertTrue(printed.toString().contains("SMS to 5550101: to Samsung"));
        assertTrue(printed.toString().contains("SMS to 5550102: to Siemens"));
    }
}
