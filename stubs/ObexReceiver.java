import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.ResponseCodes;
import javax.obex.ServerRequestHandler;
import javax.obex.SessionNotifier;

/**
 * Stand-in for a nearby phone that receives pushed files. It joins the radio, is discoverable,
 * offers OBEX Object Push (UUID 0x1105) through BlueCove's javax.obex server, and saves each
 * file it receives into a folder (the first argument, "received" by default), printing the
 * file's name and size.
 */
public final class ObexReceiver extends ServerRequestHandler {

    private final File folder;

    ObexReceiver(File folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : "received");
        folder.mkdirs();
        LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
        SessionNotifier notifier = (SessionNotifier) Connector.open(
                "btgoep://localhost:" + new UUID(0x1105L) + ";name=ObexReceiver");
        System.out.println(LocalDevice.getLocalDevice().getFriendlyName() + " receives files into " + folder);
        while (true) {
            notifier.acceptAndOpen(new ObexReceiver(folder));
        }
    }

    public int onPut(Operation operation) {
        try {
            String name = (String) operation.getReceivedHeaders().getHeader(HeaderSet.NAME);
            InputStream in = operation.openInputStream();
            OutputStream out = new FileOutputStream(new File(folder, name));
            byte[] buffer = new byte[4096];
            long size = 0;
            for (int n; (n = in.read(buffer)) != -1; size += n) {
                out.write(buffer, 0, n);
            }
            out.close();
            in.close();
            System.out.println("Received " + name + " (" + size + " bytes)");
            return ResponseCodes.OBEX_HTTP_OK;
        } catch (IOException e) {
            System.out.println("Receiving failed: " + e);
            return ResponseCodes.OBEX_HTTP_INTERNAL_ERROR;
        }
    }
}
