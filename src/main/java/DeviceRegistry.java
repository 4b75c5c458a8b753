/*
 * Keeps the devices the chat knows in one Vector, with the broadcast entry "All" (address "0000")
 * at index 0, which removeExpired and toString both skip. Entries are found by address, and adding
 * an address that is already present updates that entry in place. toString writes peer records as
 * name, address and timestamp joined by "%sep%", and loadFrom reads that form back, so registries
 * can exchange lists.
 */
import java.util.Date;
import java.util.Vector;

public final class DeviceRegistry {
	Vector entries = new Vector();

	DeviceRegistry() {
		// the broadcast chat
		DeviceEntry all = new DeviceEntry();
		all.name = "All";
		all.address = "0000";
		all.url = "nourl";
		entries.addElement(all);
	}

	public final DeviceEntry getEntry(int off) {
		return (DeviceEntry) entries.elementAt(off);
	}

	/**
	 * Linear search by exact address; addOrUpdate, addPeer and loadFrom never add an address that
	 * is already present, so at most one entry matches.
	 */
	private DeviceEntry find(String address) {
		for (int i = 0; i < entries.size(); i++)
			if (getEntry(i).address.equals(address))
				return getEntry(i);
		return null;
	}

	public final String getNameFor(String address) {
		DeviceEntry e = find(address);
		// An unknown address is shown as the address itself.
		return e == null ? address : e.name;
	}

	public final void addOrUpdate(DeviceEntry entry) {
		DeviceEntry e = find(entry.address);
		if (e == null) {
			entries.addElement(entry);
		} else {
			// The existing object is kept, so its index and address stay the same; only name, url
			// and timestamp are copied over.
			e.name = entry.name;
			e.url = entry.url;
			e.timestamp = entry.timestamp;
		}
	}

	// a phone that connected to this one
	public final void addPeer(String address) {
		DeviceEntry e = find(address);
		if (e == null) {
			e = new DeviceEntry();
			e.name = address;
			e.address = address;
			e.url = "nourl";
			entries.addElement(e);
		}
		// New and existing peers alike get the current time, which restarts their expiry.
		e.timestamp = new Date().getTime();
	}

	// drops the devices not seen for 15 minutes
	public final void removeExpired() {
		// 900000 ms is 15 minutes; i-- after a removal re-checks the slot the next entry shifted
		// into, so two stale entries in a row are both dropped.
		for (int i = 0; i < entries.size(); i++)
			if (!getEntry(i).address.equals("0000")
					&& new Date().getTime() - getEntry(i).timestamp > 900000L)
				entries.removeElementAt(i--);
	}

	public final String toString() {
		StringBuffer sb = new StringBuffer("");
		for (int i = 0; i < entries.size(); i++) {
			DeviceEntry e = getEntry(i);
			if (e.address.equals("0000"))
				continue;
			// Separators go only between records, so a registry holding just "All" writes an empty
			// string.
			if (sb.length() > 0)
				sb.append("%sep%");
			sb.append(e.name).append("%sep%");
			sb.append(e.address).append("%sep%");
			sb.append(e.timestamp);
		}
		return sb.toString();
	}

	// reads the list of a peer, name%sep%address%sep%timestamp records
	public final void loadFrom(String data, long dTime) {
		Vector fields = new Vector();
		// c2 + 5 steps past the five-character separator; "" yields no fields, while "a%sep%"
		// yields "a" and "".
		for (int c1 = 0, c2; data.length() > 0; c1 = c2 + 5) {
			c2 = data.indexOf("%sep%", c1);
			if (c2 == -1) {
				fields.addElement(data.substring(c1));
				break;
			}
			fields.addElement(data.substring(c1, c2));
		}
		// Fields are read in groups of three, and an incomplete group at the end is ignored.
		for (int i = 0; i + 2 < fields.size(); i += 3) {
			DeviceEntry e = new DeviceEntry();
			e.name = (String) fields.elementAt(i);
			e.address = (String) fields.elementAt(i + 1);
			// This phone's own address and addresses already known are skipped, so a peer cannot
			// rename a known device, and an address repeated within the data is kept once.
			if (e.address.equals(BluetoothChat.instance.localAddress) || find(e.address) != null)
				continue;
			e.url = "nourl";
			try {
				// dTime is added to each timestamp, so 1000 with dTime 500 becomes 1500; an
				// unparseable value leaves 0, which removeExpired drops on its next run.
				e.timestamp = Long.parseLong((String) fields.elementAt(i + 2)) + dTime;
			} catch (NumberFormatException nfe) {
			}
			entries.addElement(e);
		}
	}
}
