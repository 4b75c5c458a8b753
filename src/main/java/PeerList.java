/*
 * Keeps a list of SessionInfo records, unique by id, and converts it to and from a flat text form.
 * Each record is serialized as name, address, text, id and timestamp, all separated by "%sep%",
 * and records are joined by the same separator. Serializing also refills
 * BluetoothChat.instance.sessionList with the ids it wrote, and addSourceToMatches later uses that
 * list to record which source received those records. Records are dropped once their timestamp is
 * more than five minutes old.
 */
import java.util.Date;
import java.util.Vector;

public final class PeerList {
	Vector entries = new Vector();

	PeerList() {
	}

	/**
	 * Only the first record with a given id is kept. A later duplicate is discarded; if it came
	 * from a remote peer, its source is passed to the shared messages object, and any exception
	 * from that call is ignored.
	 */
	public final void addEntry(SessionInfo entry, String source, boolean remote) {
		int i, entriesIndex = -1;
		for (i = 0; i < entries.size(); i++)
			if (getEntry(i).id.equals(entry.id)) {
				entriesIndex = i;
				break;
			}
		if (entriesIndex == -1)
			entries.addElement(entry);
		else if (remote)
			try {
				BluetoothChat.instance.messages.addSourceToMatches(source);
			} catch (Exception e) {
			}
	}

	public final int countVisible(String connectedAddress) {
		int count = 0;
		// Uses the same filter as serializeVisible: a record is skipped if connectedAddress is
		// among its sources or it belongs to the local address.
		for (int i = 0; i < entries.size(); i++)
			if (!(getEntry(i).containsEntry(connectedAddress)
					|| getEntry(i).address.equals(BluetoothChat
							.instance.localAddress)))
				count++;
		return count;
	}

	public final SessionInfo getEntry(int off) {
		return (SessionInfo) entries.elementAt(off);
	}

	public final String serializeVisible(String dst) {
		BluetoothChat.instance.sessionList.removeAllElements();
		StringBuffer sb = new StringBuffer("");
		for (int i = 0, l = entries.size(); i < l; i++) {
			SessionInfo e = getEntry(i);
			// Leaves out records already known to dst and records belonging to the local address.
			if (e.containsEntry(dst) || e.address.equals(BluetoothChat.instance.localAddress))
				continue;
			BluetoothChat.instance.sessionList.addElement(e.id);
			sb.append(e.name).append("%sep%");
			sb.append(e.address).append("%sep%");
			sb.append(e.text).append("%sep%");
			sb.append(e.id).append("%sep%");
			sb.append(e.timestamp);
			sb.append("%sep%");
		}
		// Drops the trailing separator. With no records the result is "".
		return sb.toString().substring(0, Math.max(0, sb.length() - "%sep%".length()));
	}

	/**
	 * Same format as serializeVisible but with every record, and it likewise rewrites sessionList.
	 */
	public final String toString() {
		BluetoothChat.instance.sessionList.removeAllElements();
		StringBuffer sb = new StringBuffer("");
		for (int i = 0, l = entries.size(); i < l; i++) {
			SessionInfo e = getEntry(i);
			BluetoothChat.instance.sessionList.addElement(e.id);
			sb.append(e.name).append("%sep%");
			sb.append(e.address).append("%sep%");
			sb.append(e.text).append("%sep%");
			sb.append(e.id).append("%sep%");
			sb.append(e.timestamp); sb.append("%sep%");
		}
		return sb.toString().substring(0, Math.max(0, sb.length() - "%sep%".length()));
	}

	/**
	 * Inverse of serializeVisible: each pass reads five fields, stepping past a separator by
	 * adding its length of 5. For example, "a%sep%b%sep%c%sep%d%sep%10" gives one record whose
	 * timestamp is the given timestamp plus 10. "nomessage" means no records.
	 */
	public final void parseEntries(String data, String addr, long timestamp, boolean remote) {
		if (data.equals("nomessage"))
			return;
		int c1 = 0;
		boolean cont = true;
		for (int c2 = data.indexOf("%sep%", c1); cont; c2 = data.indexOf("%sep%", c1)) {
			SessionInfo se = new SessionInfo();
			se.name = data.substring(
					c1,
					c1 = c2
			);
			se.address = data.substring(
					(c1 += 5),
					c1 = data.indexOf("%sep%", c1)
			);
			se.text = data.substring(
					(c1 += 5),
					c1 = data.indexOf("%sep%", c1)
			);
			se.id = data.substring(
					(c1 += 5),
					c1 = data.indexOf("%sep%", c1)
			);
			int end = data.indexOf("%sep%", (c1 += 5));
			if (end == -1) {
				// last record: the timestamp runs to the end of the data
				end = data.length();
				cont = false;
			}
			String stamp = data.substring(c1, c1 = end);
			try {
				// The received value is relative, so it is added to the local base; if it does not
				// parse, the timestamp keeps whatever value SessionInfo gave it.
				se.timestamp = timestamp + Long.parseLong(stamp);
			} catch (NumberFormatException nfe) {
			}
			// Records addr as a source of this record, so it is later hidden when serializing for
			// that address.
			se.entries.addElement(addr);

			addEntry(se, addr, remote);

			c1 += 5;
		}
	}

	public final void removeStale() {
		for (int i = 0; i < entries.size(); i++)
			if (new Date().getTime() - getEntry(i).timestamp > 300000L)
				entries.removeElementAt(i--);
	}

	/**
	 * Adds the source to every record whose id is in the last serialized sessionList. A source can
	 * be added to the same record more than once.
	 */
	public final void addSourceToMatches(String entry) {
		if (BluetoothChat.instance.sessionList == null)
			return;
		for (int i = 0; i < BluetoothChat.instance.sessionList.size(); i++) {
			String s = BluetoothChat.instance.sessionList.elementAt(i).toString();
			for (int j = 0; j < entries.size(); j++) {
				if (getEntry(j).id.equals(s)) {
					getEntry(j).entries.addElement(entry);
				}
			}
		}
	}

	/**
	 * Counts unread records in two cases: the record's name is addr and its address is local, or
	 * addr and the record's address are both "0000" and its name is not the local address.
	 */
	public final int countMatches(String addr) {
		int c = 0;
		SessionInfo se;
		for (int i = 0, l = entries.size(); i < l; i++) {
			se = getEntry(i);
			if (addr.equals(se.name) && se.address.equals(BluetoothChat.instance.localAddress) && se.read == false)
				c++;
			else if ((addr.equals("0000") && se.address.equals("0000")) && se.name.equals(BluetoothChat.instance.localAddress) == false && se.read == false) {
				c++;
			}
		}
		return c;
	}
}
