/*
 * Form that collects status lines and also prints them to standard output; Back returns to the
 * screen passed in at construction.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class LogScreen extends Form implements CommandListener {
	private Display display;
	private Displayable previous;
	private static final Command backCommand = new Command("Back", Command.BACK, 1);

	LogScreen(Display display, Displayable previous) {
		super("Log");
		this.display = display;
		this.previous = previous;
		addCommand(backCommand);
		setCommandListener(this);
	}

	// keeps the newest 50 lines
	public final synchronized void log(String line) {
		System.out.println(line);
		// Each line is a separate item, so at 50 items the oldest is deleted before the new one is
		// appended; synchronized keeps the check and the change together when several threads log.
		if (size() >= 50)
			delete(0);
		append(line + "\n");
	}

	public final void trace(String line) {
		log(line);
	}

	public final void print(String line) {
		log(line);
	}

	public void commandAction(Command c, Displayable d) {
		// This screen adds just Back, so any command brings back the previous screen.
		display.setCurrent(previous);
	}
}
