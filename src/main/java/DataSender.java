/*
 * Pushes a byte array to a remote URL on a background thread: it opens a PacketConnection,
 * connects with a name header from the BluetoothSender and a length header from the array size,
 * streams the bytes through a request in 400-byte chunks, and then disconnects. Whether sending
 * succeeds or fails, the finally block calls cancelSending and closes each opened resource.
 * Nothing is started when data is null.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.OutputConnection;

final class DataSender extends Thread {

    private byte[] data;

    private String url;

    private final BluetoothSender sender;

    DataSender(BluetoothSender sender, byte[] data, String url) {
        this.sender = sender;
        this.data = data;
        this.url = url;

        try {
            if (data != null) {
                // A separate Thread wrapping this object is started instead of this thread itself,
                // so run executes on that wrapper; exceptions from starting are ignored.
                Thread senderThread = new Thread(this);
                senderThread.start();
            }
        } catch (Exception exception) {}
    }

    // Sends data
    public final void run() {

        PacketConnection pc = null;
        Connection con = null;
        InputStream in = null;
        OutputStream out = null;

        try {
            pc = (PacketConnection) BtConnector.open(url);

            ObexHeaders header = pc.newMessage();
            // Header 1 carries the file name and 195 the byte count; PacketConnection.encode turns
            // them into wire form.
            header.setHeader(1, sender.fileName);
            header.setHeader(195, new Long(data.length));

            // The same header object goes out twice: in the connect packet and again as the first
            // packet of the request that createRequest opens.
            pc.connect(header);
            con = pc.createRequest(header);
            out = ((OutputConnection) con).openOutputStream();

            // Copy the data to the OutputStream.
            in = new ByteArrayInputStream(data);
            byte[] b = new byte[400];
            int nRead;
            // read returns -1 at the end of the array, which stops the loop.
            while ((nRead = in.read(b)) > 0) {
                out.write(b, 0, nRead);
            }
            // the last part of the data goes out here, so that its failure is caught below
            out.close();

            BluetoothSender.cancelSending(sender, false);

        } catch (Throwable exception) {
            // Throwable is caught so that errors, not only exceptions, are logged and still reach
            // the finally block.
            BluetoothChat.instance.log.log("Sending failed " + exception);
        } finally {
            BluetoothSender.cancelSending(sender, false);
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e2) {}
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e2) {}
            }
            if (con != null) {
                try {
                    con.close();
                } catch (Exception e2) {}
            }
            if (pc != null) {
                try {
                    // disconnect sends an empty header set and waits for the reply before the
                    // transport is closed.
                    pc.disconnect(new ObexHeaders());
                } catch (Exception e2) {}
                try {
                    pc.close();
                } catch (Exception e2) {}
            }
        }
    }

}
