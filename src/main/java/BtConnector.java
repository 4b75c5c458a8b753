/*
 * Opens a Bluetooth connection from an address whose scheme is replaced by btspp, keeping
 * everything from the first colon on. For a localhost address it opens a server notifier, rewrites
 * several attributes of the notifier's service record and returns it wrapped in a
 * BtServerConnection. Any other address is opened as a client stream and wrapped in a
 * PacketConnection.
 */
import java.io.IOException;
import java.util.Enumeration;

import javax.bluetooth.DataElement;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public final class BtConnector {
	public static Connection open(String addr) throws IOException {
		String url = "btspp" + addr.substring(addr.indexOf(":"));
		if (url.startsWith("btspp://localhost")) {
			StreamConnectionNotifier conn = (StreamConnectionNotifier) Connector.open(url);
			try {
				ServiceRecord record = LocalDevice.getLocalDevice().getRecord(conn);
				// Copies attribute 0x0001 into a fresh sequence without the 0x1101 UUID and
				// appends UUID 0x1105, so the record no longer lists the serial port class id.
				DataElement attrUUID = record.getAttributeValue(0x0001);
				DataElement newAttrUUID = new DataElement(DataElement.DATSEQ);
				for (Enumeration values = (Enumeration) attrUUID.getValue(); values
						.hasMoreElements();) {
					DataElement elem = (DataElement) values.nextElement();
					// Skip the serial port class id
					if (!elem.getValue().equals(new UUID(0x1101L))) {
						newAttrUUID.addElement(elem);
					}
				}
				newAttrUUID.addElement(new DataElement(DataElement.UUID, new UUID(0x1105L)));
				record.setAttributeValue(0x0001, newAttrUUID);
				// Builds a sequence of six one-byte unsigned values, stored as attribute 0x0303.
				DataElement attrVers = new DataElement(DataElement.DATSEQ);
				attrVers.addElement(new DataElement(DataElement.U_INT_1, 0x01L));
				attrVers.addElement(new DataElement(DataElement.U_INT_1, 0x02L));
				attrVers.addElement(new DataElement(DataElement.U_INT_1, 0x04L));
				attrVers.addElement(new DataElement(DataElement.U_INT_1, 0x05L));
				attrVers.addElement(new DataElement(DataElement.U_INT_1, 0x06L));
				attrVers.addElement(new DataElement(DataElement.U_INT_1, 0xffL));
				record.setAttributeValue(0x0303, attrVers);
				record.setAttributeValue(0x08, new DataElement(DataElement.U_INT_1, 0xffL));
				// Stores a one-entry profile sequence as attribute 0x9, pairing UUID 0x1105 with
				// the two-byte value 0x100.
				DataElement attrProfiles = new DataElement(DataElement.DATSEQ);
				DataElement attrProfile = new DataElement(DataElement.DATSEQ);
				attrProfile.addElement(new DataElement(DataElement.UUID, new UUID(0x1105L)));
				attrProfile.addElement(new DataElement(DataElement.U_INT_2, 0x100L));
				attrProfiles.addElement(attrProfile);
				record.setAttributeValue(0x9, attrProfiles);
				DataElement attrBrowseGroups = new DataElement(DataElement.DATSEQ);
				attrBrowseGroups.addElement(new DataElement(DataElement.UUID, new UUID(0x1002L)));
				record.setAttributeValue(0x5, attrBrowseGroups);
				// The edited record takes effect only after updateRecord; if any step above
				// throws, the exception is swallowed and the notifier is still returned with
				// whatever record it then has.
				LocalDevice.getLocalDevice().updateRecord(record);
			} catch (Exception ignore) {
			}
			return new BtServerConnection(conn);
		} else {
			return new PacketConnection((StreamConnection) Connector.open(url));
		}
	}
}
