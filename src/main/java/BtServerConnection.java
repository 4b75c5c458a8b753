import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnectionNotifier;

public final class BtServerConnection implements Transport, ServerConnection {
	private StreamConnectionNotifier notifier;
	// never opened on this side, so both streams stay null
	private InputStream in;
	private OutputStream out;
	private Helper session;
	private int bufferSize = 8192;

	public BtServerConnection(StreamConnectionNotifier notifier) {
		this.notifier = notifier;
		session = null;
	}

	public final ObexHeaders newMessage() {
		return new ObexHeaders();
	}

	public final void close() {
		if (notifier != null) {
			try {
				notifier.close();
			} catch (IOException ignore) {
			}
		}
		notifier = null;
	}

	public final byte[] readPacket() {
		int red = 0;
		byte[] header = new byte[3];
		try {
			while (red < 3)
				red += Math.max(0, in.read(header, red, 3 - red));
		} catch (IOException e) {
			throw rethrowUnchecked(e);
		}
		int len = (int) (header[1] << 8 & 0xFF00 | header[2] & 0xFF) & 0xFFFF;
		byte[] body = new byte[len];
		System.arraycopy(header, 0, body, 0, 3);
		while (red < len)
			try {
				red += Math.max(0, in.read(body, red, len - red));
			} catch (IOException e) {
				throw rethrowUnchecked(e);
			}
		return body;
	}

	public final void writePacket(int opcode, byte[] body) {
		int len = 3 + body.length;
		byte[] header = new byte[] { (byte) opcode, (byte) (len >> 8),
				(byte) len };
		try {
			out.write(header);
			out.write(body);
			out.flush();
		} catch (IOException e) {
			throw rethrowUnchecked(e);
		}
	}

	public final int getBufferSize() { return bufferSize; }
	public final ObexTransport getKeys() { return null; }

	// passes a checked exception on to the caller without declaring it
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
