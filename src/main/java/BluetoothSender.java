/*
 * Lets the user pick a nearby device and pushes the application's jar to it. show() clears the
 * list and starts a general inquiry, and deviceDiscovered then fills devices and deviceList row
 * for row. A select starts an Object Push service search on the chosen device, servicesDiscovered
 * stores a connection URL, and serviceSearchCompleted either marks the row or hands the jar bytes
 * and URL to DataSender. show() must run before any select, because it sets the discovery agent
 * that commandAction uses.
 */
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Sends the application's jar to a nearby phone over OBEX Object Push.
 */
public final class BluetoothSender implements DiscoveryListener, CommandListener {

	/**
	 * Row i matches devices element i once a device is found; until then the list holds a
	 * placeholder row with no device behind it.
	 */
	public List deviceList = new List("Send application", Choice.IMPLICIT);
	/**
	 * Built from the MIDlet-Name property plus ".jar", and later read as the resource "/" +
	 * fileName.
	 */
	public String fileName;

	private Display display;
	private DiscoveryAgent discoveryAgent;
	private Vector devices = new Vector();
	/**
	 * Row index of the device under service search, kept so serviceSearchCompleted can relabel
	 * that row.
	 */
	private int selected;
	/**
	 * -1 means no service search is running; while a search runs, further selects are ignored.
	 */
	private int searchId = -1;
	/**
	 * Stays null until a service record has been found for the current search.
	 */
	private String url;

	/**
	 * 0x1105 is the Object Push service class that the search asks for.
	 */
	private static final UUID[] pushUuids = {new UUID(0x1105L)};
	private static final Command selectCommand = new Command("Select", Command.OK, 1);
	private static final Command backCommand = new Command("Back", Command.BACK, 2);

	BluetoothSender(Display display) {
		this.display = display;
		fileName = BluetoothChat.instance.getAppProperty("MIDlet-Name") + ".jar";
		deviceList.setSelectCommand(selectCommand);
		deviceList.addCommand(backCommand);
		deviceList.setCommandListener(this);
	}

	public final void show() {
		devices.removeAllElements();
		deviceList.deleteAll();
		deviceList.append("Searching...", null);
		try {
			discoveryAgent = LocalDevice.getLocalDevice().getDiscoveryAgent();
			discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
		} catch (BluetoothStateException e) {
			BluetoothChat.instance.log.log("Inquiry Failed");
		}
	}

	// ends a send; cancel (Back) also stops a running inquiry or service search
	public static void cancelSending(BluetoothSender sender, boolean cancel) {
		// discoveryAgent is still null if show() never obtained it, for example when no radio is
		// available.
		if (cancel && sender.discoveryAgent != null) {
			sender.discoveryAgent.cancelInquiry(sender);
			if (sender.searchId != -1)
				sender.discoveryAgent.cancelServiceSearch(sender.searchId);
		}
		// Navigates only while this list is on screen, so a late call does not pull the user back
		// from elsewhere.
		if (BluetoothChat.instance.currentScreen == sender.deviceList) {
			BluetoothChat.instance.currentScreen = BluetoothChat.instance.menuList;
			sender.display.setCurrent(BluetoothChat.instance.menuList);
		}
	}

	public void commandAction(Command c, Displayable d) {
		if (c == backCommand) {
			cancelSending(this, true);
		} else if (c == selectCommand && searchId == -1 && deviceList.getSelectedIndex() < devices.size()) {
			selected = deviceList.getSelectedIndex();
			// Cleared so a URL found for an earlier device cannot be used for this one.
			url = null;
			try {
				searchId = discoveryAgent.searchServices(null, pushUuids,
						(RemoteDevice) devices.elementAt(selected), this);
			} catch (BluetoothStateException e) {
				BluetoothChat.instance.log.log("Service search failed");
			}
		}
	}

	public void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass) {
		// The first device replaces the placeholder, which keeps row indexes equal to device
		// indexes.
		if (devices.size() == 0)
			deviceList.deleteAll();
		devices.addElement(remoteDevice);
		try {
			// If the friendly name cannot be read, the row falls back to the Bluetooth address.
			deviceList.append(remoteDevice.getFriendlyName(false), null);
		} catch (IOException e) {
			deviceList.append(remoteDevice.getBluetoothAddress(), null);
		}
	}

	/**
	 * Nothing to do here; if no device was found, the placeholder row simply stays.
	 */
	public void inquiryCompleted(int discType) {
	}

	public void servicesDiscovered(int transID, ServiceRecord[] serviceRecords) {
		// Uses the first record of each batch, and a later batch overwrites the URL.
		url = serviceRecords[0].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
	}

	public void serviceSearchCompleted(int transID, int respCode) {
		// Cleared first so that a new select is accepted whatever the outcome.
		searchId = -1;
		// A search ended by cancelServiceSearch from Back leaves the screen untouched.
		if (respCode == SERVICE_SEARCH_TERMINATED)
			return;
		if (url == null) {
			// The device stays in the list so another one can be picked, and "Phone" becomes "No
			// OBEX push: Phone".
			deviceList.set(selected, "No OBEX push: " + deviceList.getString(selected), null);
			return;
		}
		// Emptying devices makes the "Sending..." row unselectable.
		devices.removeAllElements();
		deviceList.deleteAll();
		deviceList.append("Sending...", null);
		new DataSender(this, BluetoothChat.instance.readResource("/" + fileName), url);
	}
}
