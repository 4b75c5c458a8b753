package javax.microedition.lcdui;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * Runs the app in MicroEmulator with no window and uses it as its user does: reads the
 * screen shown and presses commands. It sits in the lcdui package to read a screen's commands.
 */
public final class Phone {

    /**
     * Starts the app on BlueCove's in-process radio. Its stack is the default of every thread,
     * so that EmulatorTestsHelper.runNewEmulatorStack can add other devices beside it.
     */
    public static void start() throws Exception {
        EmulatorTestsHelper.startInProcessServer();
        EmulatorTestsHelper.useThreadLocalEmulator();
        // Set before the emulator thread starts, so that thread's default stack is this in-process
        // one.
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        startWithoutRadio();
    }

    /** Starts the app alone: its Bluetooth fails to start. */
    public static void startWithoutRadio() throws Exception {
        Thread emulator = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader",
                "--impl", "SmsCentre", "BluetoothChat", "--propertiesjad", "src/main/jad/BluetoothChat.jad"}));
        // A daemon thread lets the JVM exit when the tests end.
        emulator.setDaemon(true);
        emulator.start();
        shown("BluetoothChat");
    }

    /**
     * Null until the MIDlet and its display exist; callers poll it.
     */
    public static Displayable current() {
        MIDletAccess midlet = MIDletBridge.getMIDletAccess();
        DisplayAccess access = midlet == null ? null : midlet.getDisplayAccess();
        return access == null ? null : access.getCurrent();
    }

    /** Waits until the screen with this title is shown. */
    public static Displayable shown(String title) throws Exception {
        waitFor(() -> current() != null && title.equals(current().getTitle()));
        return current();
    }

    /**
     * Fires the first command with this label on the current screen; the test fails if none has
     * it.
     */
    public static void press(String label) {
        Displayable screen = current();
        for (Object command : screen.getCommands()) {
            if (((Command) command).getLabel().equals(label)) {
                MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) command, screen);
                return;
            }
        }
        fail("no command " + label + " on " + screen.getTitle());
    }

    /** Selects an item of the list shown, as its select key does. */
    public static void choose(int index) throws Exception {
        List list = (List) current();
        list.setSelectedIndex(index, true);
        // The private selCommand is the command the select key fires; selecting first lets the
        // listener read the index.
        Field select = List.class.getDeclaredField("selCommand");
        select.setAccessible(true);
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) select.get(list), list);
    }

    /** The text of a form's items, one line each. */
    public static String text(Displayable screen) {
        StringBuilder text = new StringBuilder();
        Form form = (Form) screen;
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof StringItem) {
                text.append(((StringItem) form.get(i)).getText()).append('\n');
            }
        }
        return text.toString();
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 100 ms for up to 120 s; a condition already true returns without sleeping.
        for (long end = System.currentTimeMillis() + 120000; !condition.call(); Thread.sleep(100)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
        }
    }
}
