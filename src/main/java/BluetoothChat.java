/*
 * Runs a peer-to-peer Bluetooth chat on a phone. startApp builds the welcome form and makes the
 * device discoverable, and commandAction drives the menu, peer list, chat and SMS screens.
 * Choosing Chat starts run on a background thread, which also starts a BluetoothServer thread
 * once. The loop then connects to each known peer to swap a timestamped peer table and message
 * list, refreshes the screens, and from time to time discovers devices and searches them for the
 * chat service. Discovery blocks on inquiryLock and serviceLock until the DiscoveryListener
 * callbacks notify it, and the peers registry and messages list are shared by the UI and
 * background threads.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class BluetoothChat
    extends MIDlet
    implements Runnable, DiscoveryListener, CommandListener {
	
	/**
	 * Registry of known devices by Bluetooth address; run reads each entry's url, and
	 * refreshPeerList treats exactly one entry as no peers found yet.
	 */
	public DeviceRegistry peers = null;
	/**
	 * Chat messages; in each SessionInfo, name holds the sender address and address the recipient,
	 * with 0000 meaning everyone.
	 */
	public PeerList messages;
    /**
     * Static handle set in the constructor and cleared by exit.
     */
    public static BluetoothChat instance;
	
	private Display display;
	/**
	 * Checked at the top of each run pass, so setting it ends the loop only after the current
	 * pass, which may include a 30 s sleep and the 15 s wait.
	 */
	public boolean finished = false;
	/**
	 * Guards against starting the background threads twice: commandAction starts run only while it
	 * is true, and run clears it on its first pass.
	 */
	private boolean firstRun = true;
	
	private Command okCommand = new Command("OK", Command.OK, 1);
    private Form mainForm;
	public LogScreen log;
	public BluetoothSender profile;
	public LocalDevice localDevice;
	private DiscoveryAgent discoveryAgent;
	public String  localName;
	public String  localAddress;
	/**
	 * Address of the peer run is exchanging with, empty between connections.
	 */
	public String  currentAddress;
	//synchronization objects
	private Object serviceLock = new Object();
	/**
	 * The discovery thread waits on inquiryLock until inquiryCompleted notifies it; serviceLock
	 * plays the same role between each searchServices call and serviceSearchCompleted.
	 */
	private Object inquiryLock = new Object();
	
    /**
     * Every service search looks only for this UUID, so only devices offering it are added with a
     * URL.
     */
    public static UUID chatUuid = new UUID("2d26618601fb47c28d9f10b8ec200783", false);
    private UUID[] searchUuids = {chatUuid};
    /**
     * Index into foundDevices of the device being searched; servicesDiscovered reads it to know
     * which device a record came from, which works because searches run one at a time.
     */
    private int    currentDeviceIndex;
    //for messaging
    private StreamConnection streamConnection;
    private DataOutputStream outputStream;
    private DataInputStream  inputStream;
    private int[] attributeIds = {
		0x0000,
		0x0001,
		0x0002,
		0x0003,
		0x0004,
		0x0008,
		0x0100,
		0x0101,
		0x0102
    };
    /**
     * Devices from the last inquiry, cleared at the start of each discovery.
     */
    private Vector foundDevices = new Vector();
    public Vector sessionList = new Vector();
	
    public BluetoothChat() {
        instance = this;
		messages = new PeerList();
    }

    public void startApp() {
        
        display = Display.getDisplay(this);
		// userList already exists here because field initializers run before the constructor body.
		log = new LogScreen(display, userList);
		profile = new BluetoothSender(display);
		// The title comes from the MIDlet-Name attribute of the descriptor or manifest.
		mainForm = new Form(getAppProperty("MIDlet-Name"));
		
        Image image;
        try {
            // A missing image ends startup with a RuntimeException before any Bluetooth setup.
            image = Image.createImage("/t.png");
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        ImageItem imgItem = new ImageItem("", image,  ImageItem.LAYOUT_CENTER, "");
        StringItem strItem1 = new StringItem("", "\nWellcome!");
		strItem1.setLayout(ImageItem.LAYOUT_CENTER);
		mainForm.append(imgItem);
        mainForm.append(strItem1);
		
        mainForm.addCommand(okCommand);
        mainForm.setCommandListener(this);
		
		display.setCurrent(mainForm);
		
      
        peers = new DeviceRegistry();
        try {
			localDevice = LocalDevice.getLocalDevice();
			//be discoverable
			localDevice.setDiscoverable(DiscoveryAgent.GIAC);
            discoveryAgent = localDevice.getDiscoveryAgent();
            //get the localDevice's name
            this.localName = localDevice.getFriendlyName();
			this.localAddress = localDevice.getBluetoothAddress();
			// A device without a friendly name shows its address instead.
			if (localName.equals(""))
				localName = localAddress;
			log.trace("localDeviceName " + this.localName);
	
	    } 
		catch (BluetoothStateException e) {
			// On failure discoveryAgent and localAddress stay null.
			log.log("BtInitException");
	    }
    }
	
	
	
	/**
	 * Rows line up by index with peerAddresses, which selectCommand uses to find the chosen peer.
	 */
	public List userList = new List("ChatHub: users", Choice.IMPLICIT);
	private Vector peerAddresses = new Vector();
	public Screen currentScreen = userList;	
    private int savedSelection = 0;
	/**
	 * The default chat target is everyone, marked by the address 0000 that updateChatForm treats
	 * as the group chat.
	 */
	private String  selectedName = new String("All");
	private String  selectedAddress = new String("0000");
    private Form chatForm = new Form("Chat with " +  selectedName);
    private static final Command sendCommand = new Command("Send", Command.OK, 1);
    private static final Command backFromChat = new Command("Back", Command.BACK, 2);
    /**
     * Holds up to 500 characters of the message being typed.
     */
    private TextField messageField = new TextField("", "", 500, TextField.ANY);
	private Vector chatLines = new Vector();
    private static final Command selectCommand = new Command("OK", Command.OK, 1);
    private static final Command backCommand = new Command("Back", Command.BACK, 2);
	
	public List menuList = new List("ChatHub: menu", Choice.IMPLICIT);
	private static final Command menuOkCommand = new Command("OK", Command.OK, 1);
	private static final Command exitCommand = new Command("Exit", Command.BACK, 2);
	
	private Form infoForm = new Form("");
	private static final Command infoBackCommand = new Command("Back", Command.BACK, 1);
	
	private Command smsBackCommand = new Command("Back", Command.BACK, 2);
	private Command smsSendCommand = new Command("Send", Command.OK, 1);
	private Form smsForm = null;
	private TextField phoneField = null;
	private String phoneNumber = "";
    private SmsSender smsSender = null;

    public void pauseApp() {
       
    }

    /**
     * Only flags the run loop to stop after its current pass.
     */
    public void destroyApp(boolean unconditional) {
        finished = true;
    }

    /**
     * Stops the loop, tells the platform the MIDlet is done and drops the static handle.
     */
    private void exit() {
		finished = true;
        notifyDestroyed();
        instance = null;
    }
	
	
	
	/**
	 * Each pass sends to every peer with a known URL, redraws, runs discovery when due, prunes
	 * stale messages and expired peers, then waits about 15 s.
	 */
	public void run() {
		int timeout = 0;
		if (this.firstRun) {
			this.firstRun = false;
			// The server thread starts on the first pass only, so incoming connections are served
			// alongside this loop.
			BluetoothServer bts = new BluetoothServer();
			Thread btsThr = new Thread(bts);
			btsThr.start();
		}
		
		log.trace("Run start");
		int startTime, spentTime;
	
		while (!finished) {
			
			for (int j = 0; j<this.peers.entries.size(); j++) {
				// Entries marked nourl have no chat service URL and cannot be dialed.
				if (this.peers.getEntry(j).url.equals("nourl"))
					continue;
				this.currentAddress = new String(this.peers.getEntry(j).address);
				performConnection(this.peers.getEntry(j).url, this.peers.getEntry(j).address);
				this.currentAddress = "";
			}
			
			refreshPeerList();
			updateDisplay();
		
			// Discovery runs when there is at most one registry entry, or on the check where
			// timeout has reached 41, that is every 42nd pass; with 15 s waits that is over ten
			// minutes apart.
			if (timeout++ > 40 || this.peers.entries.size() <= 1) {
				discoverDevices();
				try {
					// Waits 30 s after discovery before going on.
					Thread.sleep(30*1000);
				} catch(Exception e) {}
				timeout = 0;
			}
			messages.removeStale();
			peers.removeExpired();
			// Times are cut to int; the difference of two cut values is still right over a 15 s
			// span, because int subtraction wraps the same way.
			startTime = (int)(new Date().getTime());
			spentTime = 0;
			
			// Polls every 500 ms until 15 s have passed; finished is not checked during this wait.
			while (spentTime < 15 * 1000) {
				spentTime = ((int)(new Date().getTime())) - startTime;
				try {
					Thread.sleep(500);
				} catch(Exception e) {}
			}
		}
	}
	
	
	/**
	 * Reads a whole resource into a byte array sized to its content, or returns null on an
	 * IOException.
	 */
	public final byte[] readResource(String resourceName) {
        DataInputStream ins;
        ins = new DataInputStream(getClass().getResourceAsStream(resourceName));
        
        byte[] tempData = new byte[1024]; //create temporary buffer
        int offset = 0; //keep track of where to write to temp buffer next   
        int read = 0; //keep track of how much data just was read
        
        try {
            while (true) {
                // Keeps at least 1024 free bytes past offset before each read; after a full first
                // read offset is 1024 and the buffer grows from 1024 to 2048.
                if (tempData.length < offset + 1024) {
					//grow the buffer by another block
                    byte[] tempData2 = new byte[offset + 1024]; 
                    System.arraycopy(tempData, 0, tempData2, 0, tempData.length);
                    tempData = tempData2;
                }
                read = ins.read(tempData, offset, 1024);
                // At end of stream the data is trimmed to exactly offset bytes; an empty resource
                // gives a zero-length array.
                if (read == -1) {
                    //smaller buffer needed because no data left 
                    byte[] theResource = new byte[offset];
                    System.arraycopy(tempData, 0, theResource, 0, offset);
                    return theResource;
                }
                offset += read;
            }
        } catch (IOException e) {
        } 
        return null;
    }

	
	/**
	 * Dispatches commands from all screens by comparing Command instances, so two commands with
	 * the same label are still told apart.
	 */
	public void commandAction(Command c, Displayable d) {
		if (c == okCommand) {
			
			// Positions 0 to 5 must match the case numbers of the menuOkCommand switch below.
			menuList.append("Chat", null);
			menuList.append("http://chathub.example", null);
			menuList.append("Send application", null);
			menuList.append("Recommend", null);
			menuList.append("Help", null);
			menuList.append("About", null);
			menuList.setSelectCommand(menuOkCommand);
			menuList.addCommand(exitCommand);
			menuList.setCommandListener(this);
			
			currentScreen = menuList;
			display.setCurrent(menuList);
		}
		
		if (c == infoBackCommand) {
			currentScreen = menuList;
			display.setCurrent(menuList);
		}
		
		if (c == exitCommand) {
			exit();
		}
		
		if (c == menuOkCommand) {
			int  sel = menuList.getSelectedIndex();
			
			switch (sel) {
				case 0: 
					refreshPeerList();
					currentScreen = userList;
					display.setCurrent(currentScreen);
					// The background thread starts only while firstRun is set, which run clears on
					// its first pass.
					if (this.firstRun) {
						Thread btThr = new Thread(this);
						btThr.start();
					}
					break;
				case 1: 
					// The failure form is built before the request, since openWebsite shows it
					// when the platform cannot open the URL.
					infoForm = new Form("");
					infoForm.append("Could not open the browser.");
					infoForm.addCommand(infoBackCommand);
					infoForm.setCommandListener(this);
					openWebsite();
					break;
				case 2: 
					currentScreen = profile.deviceList;
					display.setCurrent(currentScreen);
					profile.show();
					break;
				case 3: 
					smsForm = new Form("Send");
					smsForm.append(new StringItem("","Free bluetooth chat - http://chathub.example"));
					// Prefills the last number entered, limited to 13 phone-number characters.
					phoneField = new TextField("Enter phone number", phoneNumber,
											 13, TextField.PHONENUMBER);
					smsForm.append(phoneField);
					smsForm.addCommand(smsBackCommand);
					smsForm.addCommand(smsSendCommand);
					smsForm.setCommandListener(this);
					currentScreen = smsForm;
					display.setCurrent(currentScreen);
					break;
				case 4: 
					infoForm = new Form("Help");
					infoForm.append("For help mail to info@chathub.example");
					infoForm.addCommand(infoBackCommand);
					infoForm.setCommandListener(this);
					currentScreen = infoForm;
					display.setCurrent(currentScreen);
					break;
				case 5: 
					infoForm = new Form("About");
					infoForm.append("Free bluetooth chat.");
					infoForm.addCommand(infoBackCommand);
					infoForm.setCommandListener(this);
					currentScreen = infoForm;
					display.setCurrent(currentScreen);
					break;
				default:
					break;
			}
		}
		
		
		if (c == smsSendCommand) {
			phoneNumber = phoneField.getString();
			// A sender is chosen afresh at each send; see createSmsSender.
			smsSender = createSmsSender();
			smsSender.sendSms(phoneNumber, "Free bluetooth chat - http://chathub.example");
			currentScreen = menuList;
			display.setCurrent(menuList);
		}
	
		if (c == smsBackCommand) {
			currentScreen = menuList;
			display.setCurrent(menuList);
		}
		if (c == selectCommand) {
			int  sel = userList.getSelectedIndex();
			// The selected row index picks the address from peerAddresses, which refreshPeerList
			// fills in the same order as the rows.
			selectedAddress = new String(peerAddresses.elementAt(sel).toString());
			selectedName = new String(peers.getNameFor(selectedAddress));
			
			updateChatForm();
			 
			currentScreen = chatForm;
			display.setCurrent(currentScreen);
		}
		if (c == backCommand) {
			currentScreen = menuList;
			display.setCurrent(currentScreen);
		}
		if (c == backFromChat) {
			// Clears the rendered lines and rebuilds the peer list with fresh message counts.
			chatLines.removeAllElements();
			refreshPeerList();
			currentScreen = userList;
			display.setCurrent(currentScreen);
		}
		if (c == sendCommand) {
			String msg = messageField.getString();
			// Empty input is ignored, so no blank message is stored.
			if (!msg.equals("")) {
				SessionInfo newMsg = new SessionInfo();
				newMsg.name = this.localAddress;
				newMsg.address = new String(selectedAddress);
				newMsg.text = msg;
				newMsg.timestamp = new Date().getTime();
				messages.addEntry(newMsg, "", false);
				messageField.setString("");
			
				updateChatForm();
				currentScreen = chatForm;
				if (display.getCurrent() != currentScreen)
					display.setCurrent(currentScreen);
			}
		}
       
    }
    
	
    /**
     * Runs an inquiry, then a service search for the chat UUID on each cached device, blocking the
     * calling thread until each step's callback arrives.
     */
    private void discoverDevices() {
        log.log("btInitiateDeviceSearch");
				
        foundDevices.removeAllElements();
		// the lock is held from the start, so that the end of the inquiry can't be missed
		synchronized(inquiryLock) {
			try {
				discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
			} catch(Exception e) {
				log.log("Inquiry Failed");
				return;
			}
			
			try {
				// Released by inquiryCompleted; an interrupt only logs and goes on with whatever
				// is cached.
				inquiryLock.wait();
			}catch(InterruptedException e) {
				log.log("sinc");
			}
		}
		
		// Devices come from the stack's cache after the inquiry, since deviceDiscovered keeps
		// nothing.
		RemoteDevice [] devices = discoveryAgent.retrieveDevices(
			DiscoveryAgent.CACHED);
		if(devices != null)
			for(int i = 0, length = devices.length; i < length; i++)
				foundDevices.addElement(devices[i]);
		
			
		log.trace("btInitiateServiceSearch");
		
		int size = foundDevices.size();
		if (size == 0) {
			log.trace("No devices to search...");
		} else {
			for(int i = 0; i < size; i++) {
				RemoteDevice remoteDevice = (RemoteDevice)foundDevices.elementAt(i);
				try {
					// The lock is held from setting the index through the wait, so
					// serviceSearchCompleted can only notify once this thread is waiting, and one
					// search runs at a time.
					synchronized(serviceLock) {
						this.currentDeviceIndex = i;
						discoveryAgent.searchServices(attributeIds, searchUuids,
													  remoteDevice, this);
						serviceLock.wait();
					}
				}catch(Exception e) {
					synchronized(serviceLock) {
						serviceLock.notify();
					}
					}
			}
		}
    }
	
	public void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass) {
        //just waiting all devices
    }

    /**
     * Wakes the thread blocked in discoverDevices; discType is only logged.
     */
    public void inquiryCompleted(int discType) {
		log.log("iC " + discType);
		synchronized(inquiryLock) {
			inquiryLock.notify();
		}
	}

    /**
     * Builds a registry entry for the device at currentDeviceIndex from its address, friendly name
     * and the first record's URL, then adds it to peers.
     */
    public void servicesDiscovered(int transID, ServiceRecord[] serviceRecords) {
		int  deviceIndex = this.currentDeviceIndex;
		
		log.log("servicesDiscovered");
		DeviceEntry entry = new DeviceEntry();
		try {
			entry.address = ((RemoteDevice)foundDevices.elementAt(deviceIndex)).getBluetoothAddress();
		} catch (Exception ex) {
			log.log("getBluetoothAddress() exception");
			return;
		}
		try{
			entry.name = ((RemoteDevice)foundDevices.elementAt(deviceIndex)).getFriendlyName(false);
		} catch (Exception ex) {
			log.log("getFriendlyName exception");
			// Without a readable name the address is used as the name.
			entry.name = entry.address;
		}
		log.trace("add name " + entry.name);
		log.trace("add mac  " + entry.address);
		entry.timestamp = new Date().getTime();
		// Only the first record is used; the URL requests no authentication and no encryption.
		entry.url = serviceRecords[0].getConnectionURL(
				ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
		try {
				peers.addOrUpdate(entry);
		}catch (Exception e) {
			// A failing addOrUpdate also wakes the search loop; the normal wake-up comes from
			// serviceSearchCompleted.
			synchronized(serviceLock) {
				serviceLock.notify();
			}
		}
		return;
    }

    /**
     * Ends the wait for the current device whatever respCode is, so a failed search moves on to
     * the next device.
     */
    public void serviceSearchCompleted(int transID, int respCode) {
		
		log.trace("serviceSearchCompleted " + respCode);
		
       	synchronized(serviceLock) {
			serviceLock.notify();
		}
    }
	

    /**
     * One client exchange: writes a single UTF string of local time, the peer table and the
     * messages visible to destAddr, then reads the peer's reply string and merges it.
     */
    private void performConnection(String url, String destAddr) {
		log.trace("Connecting to write"+url);
        try {
            streamConnection = (StreamConnection)Connector.open(url);
		} catch (Exception ioe) {
            log.trace("Client exception " + ioe);
            return;
        }
		
        try {
				outputStream = streamConnection.openDataOutputStream();
			
				StringBuffer buf = new StringBuffer("");
				buf.append(new Date().getTime());
				buf.append("%separator%");
				buf.append(peers.toString());
				buf.append("%separator%");
				// With nothing for this peer, the literal nomessage fills the third field.
				int msgCount = messages.countVisible(destAddr);
				if (msgCount == 0)
					buf.append("nomessage");
				else
					buf.append(messages.serializeVisible(destAddr));
				// writeUTF limits the encoded string to 65535 bytes; a longer payload throws, is
				// caught below, and nothing is marked as delivered.
				outputStream.writeUTF(buf.toString());
				outputStream.flush();
				// only messages that went out are marked as delivered to this peer
				messages.addSourceToMatches(destAddr);
				log.trace("Message send");
        } catch(Exception ioe) {
            log.trace("Client exception " + ioe);
        }
		try {
			outputStream.close();
		}catch(Exception ioe) {
			log.trace("Client dataclose exception " + ioe);
		}
		
		try {
			log.trace("Connecting to read"+url);
				inputStream = streamConnection.openDataInputStream();
			
				String message = inputStream.readUTF();
				
				log.trace("Message readed");
				parseMessage(message, destAddr, true);
						
        } catch(Exception ioe) {
            log.trace("Client exception 2" + ioe);
        }
		try {
			inputStream.close();
		}catch(Exception ioe) {
			log.trace("Client dataclose exception " + ioe);
		}
		
		try {
			streamConnection.close();
		}catch(Exception ioe) {
			log.trace("Client dataclose exception " + ioe);
		}
    }
	

    /**
     * Splits a message of three fields on %separator%; the clock offset from the first field is
     * applied when loading the peer table and the messages.
     */
    public final void parseMessage(String message, String destAddr, boolean writeOut) {
		log.trace("Parsing start");
		log.trace(message);
	long dTime = 0;
    int  readBytes = 0;
		int  separatorPos;
		String line = "";
		// message layout: time%separator%users%separator%messages
		separatorPos = 0;
		separatorPos = message.indexOf("%separator%", readBytes);
		line = message.substring(readBytes, separatorPos);
		try {
			long originTime = Long.parseLong(line);
			// dTime is local time minus the sender's time: a sender stamp of 1000 read at local
			// 1500 gives 500; an unparsable stamp leaves it 0.
			dTime = new Date().getTime() - originTime;
		}catch (Exception ex) {
			log.trace("dTime " + ex);
		}
		
		try {
			// 11 is the length of "%separator%"
			readBytes = separatorPos + 11;
			separatorPos = message.indexOf("%separator%", readBytes);
			line = message.substring(readBytes, separatorPos);
			peers.loadFrom(line, dTime);
		}catch (Exception ex) {
			log.trace("PARSE read user exception " + ex);
		}
		
	    try {
			readBytes = separatorPos + 11;
			// The messages field runs to the end of the string, so it may itself hold further
			// separators.
			line = message.substring(readBytes, message.length());
			messages.parseEntries(line, destAddr, dTime, writeOut);
		}catch (Exception ex) {
			log.trace("PARSE read msg exception " + ex + "\n" + line);
		}
	}
	
	
	// MicroEmulator takes the focus off a form that is set current again, and then fails
	// on the next key: only a screen not shown yet is set current
	public final void updateDisplay() {
		// Redraws the chat form only when the selected peer has matching messages.
		if (messages.countMatches(selectedAddress) > 0)
			updateChatForm();
		
		if (display.getCurrent() != currentScreen)
			display.setCurrent(currentScreen);
	}
	
	/**
	 * With exactly one registry entry shows Searching... with no select command; otherwise one row
	 * per entry, with its message count in parentheses when nonzero, such as name (3).
	 */
	public final void refreshPeerList() {
		if (this.peers.entries.size() == 1) {
			// Skips rebuilding when Searching... is already the only row, leaving the shown list
			// untouched.
			if (userList.size() != 1 || !userList.getString(0).equals("Searching...")) {
				userList.deleteAll();
				this.userList.append("Searching...", null);
			}
			this.userList.setSelectCommand(null);
		} else {
			// The selection is saved before the rows are cleared and restored after; an index past
			// the new end falls back to row 0.
			this.savedSelection = userList.getSelectedIndex();
			userList.deleteAll();
		
			Vector addresses = new Vector();
			if (this.peers.entries.size() != 0) {
				for (int i = 0; i < this.peers.entries.size(); i++)
					addresses.addElement(new String(this.peers.getEntry(i).address));
			} else {
				// With no entries peerAddresses becomes null and the list stays empty.
				addresses = null;
			}
			this.peerAddresses = addresses;
			
			String name;
			
			if (this.peerAddresses != null) {
				for (int i = 0; i < this.peerAddresses.size(); i++) {
					name = peerAddresses.elementAt(i).toString();
					int count = this.messages.countMatches(name);
					if (count == 0)
						this.userList.append(this.peers.getNameFor(name), null);
					else
						this.userList.append(this.peers.getNameFor(name) + " ("+ count + ")", null);
				}
			}
			try {
				this.userList.setSelectedIndex(this.savedSelection, true);
			} catch (IndexOutOfBoundsException ex) {
				this.savedSelection = 0;
				this.userList.setSelectedIndex(this.savedSelection, true);
			}
			this.userList.setSelectCommand(selectCommand);
		}
		this.userList.addCommand(backCommand);
		this.userList.setCommandListener(this);
	}

    
	/**
	 * Rebuilds the chat form for the selected peer and marks each shown message read; synchronized
	 * because both the UI thread and the run loop call it.
	 */
	public final synchronized void updateChatForm() {
		
		this.chatForm.setTitle("Chat with " + this.selectedName);		
		this.messageField.getString();
		chatLines.removeAllElements();
		// the field stays: on MicroEmulator a field put into a shown form again gets no focus
		while (chatForm.size() > 1)
			chatForm.delete(1);
		// The text field is added only on the first call and stays at index 0.
		if (chatForm.size() == 0) {
			messageField.setInitialInputMode("UCB_CYRILLIC");
			chatForm.append(messageField);
		}
		
		SessionInfo si;
		for (int i = 0; i < this.messages.entries.size(); i++) {
			si = this.messages.getEntry(i);
			String addr = selectedAddress;
			// In the group chat only messages addressed to 0000 appear, each labelled with its
			// sender's name.
			if (addr.equals("0000")) {
				if (si.address.equals("0000")) {
					chatLines.addElement(formatTime(si.timestamp) + " " + peers.getNameFor(si.name) + " : " + si.text + "\n");
					si.read = true;
				}
				continue;
			}
			// A private chat shows messages from the selected peer to this device and from this
			// device to it, the latter labelled with localName.
			if (si.address.equals(this.localAddress) && si.name.equals(addr)) {
				chatLines.addElement(formatTime(si.timestamp) + " " + peers.getNameFor(si.name) + " : " + si.text + "\n");
				si.read = true;
			}
			if (si.name.equals(this.localAddress) && si.address.equals(addr)) {
				chatLines.addElement(formatTime(si.timestamp) + " " + this.localName + " : " + si.text + "\n");
				si.read = true;
			}
		}
		
		// Lines are appended in reverse of the list order, so the last entry in messages appears
		// first under the field.
		for (int i = chatLines.size() - 1; i >= 0; i--) {
			chatForm.append(chatLines.elementAt(i).toString());
		}
		
		chatForm.addCommand(sendCommand);
		chatForm.addCommand(backFromChat);
		chatForm.setCommandListener(this);
	}
	
	
	/**
	 * Each block checks that a platform SMS class exists, then loads the matching implementation
	 * by name; any failure falls through to the next, and plain SmsSender is the last resort.
	 */
	private static SmsSender createSmsSender() {
	    
        try {
			Class tester = Class.forName("javax.wireless.messaging.MessageConnection");
			tester = Class.forName("WmaSmsSender");
			return (SmsSender)tester.newInstance();
        } catch (Exception e) {
        }
        
        // try Samsung proprietary API
        try {
			Class tester = Class.forName("com.samsung.util.SMS");
			tester = Class.forName("SamsungSmsSender");
			
			return (SmsSender)tester.newInstance();
        } catch (Exception e) {
        }
        
		//try Siemens proprietary API
        try {
			Class tester = Class.forName("com.siemens.mp.gsm.SMS");
			tester = Class.forName("SiemensSmsSender");
			
			return (SmsSender)tester.newInstance();
        } catch (Exception e) {
        }
             
        //if all else fails....
        return new SmsSender();
	}
	
	
	
	/**
	 * Hours and minutes of the UTC day with 2 added to the hour, wrapping at 24; 3,600,000 ms
	 * gives hour 1, minute 0, so 3:00, and minutes below 10 get a leading zero.
	 */
	private static String formatTime(long timestamp) {
		long timeOfDay = timestamp % (24 * 60 * 60 * 1000);
		int seconds = (int)(timeOfDay / 1000);
		int hour = seconds / (60*60);
		int secondsOfHour = seconds % (60 * 60);
		int mins = secondsOfHour / 60;
	
		if (mins > 9)
			return "" + (hour+2) % 24 + ":" + mins;
		return "" + (hour+2) % 24 + ":0" + mins;
	}
	
	private void openWebsite() {
		try {
			// A true result means the MIDlet must exit before the platform handles the request, so
			// it exits; false or an unsupported URL shows infoForm instead.
			if (platformRequest("http://chathub.example")) {
				exit();
			} else { 
				currentScreen = infoForm;
				display.setCurrent(currentScreen);
			}
		} catch (ConnectionNotFoundException cnfe) {
			currentScreen = infoForm;
			display.setCurrent(currentScreen);
		}
	}
}
