/*
 * Carries framed packets over a single client accepted from a Bluetooth stream notifier. The first
 * readPacket call blocks in acceptAndOpen and keeps the client and its streams, so writePacket
 * must not run before that first read. Each frame is a one-byte opcode and a two-byte big-endian
 * total length, followed by the body. I/O errors reach callers unchecked.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public final class BtServerConnection implements Transport, ServerConnection {
	private StreamConnectionNotifier notifier;
	// the client accepted by the first readPacket, and its streams
	private InputStream in;
	private OutputStream out;
	private StreamConnection client;
	private Helper session;
	private int bufferSize = 8192;

	public BtServerConnection(StreamConnectionNotifier notifier) {
		this.notifier = notifier;
		session = null;
	}

	public final ObexHeaders newMessage() {
		return new ObexHeaders();
	}

	/**
	 * Closes the client's streams and the client first, then the notifier; close failures are
	 * ignored.
	 */
	public final void close() {
		if (client != null) {
			try {
				in.close();
				out.close();
				client.close();
			} catch (IOException ignore) {
			}
		}
		if (notifier != null) {
			try {
				notifier.close();
			} catch (IOException ignore) {
			}
		}
		notifier = null;
	}

	public final byte[] readPacket() {
		int offset = 0;
		byte[] header = new byte[3];
		try {
			if (in == null) {
				client = notifier.acceptAndOpen();
				in = client.openInputStream();
				out = client.openOutputStream();
			}
			// Loops because read may return fewer bytes than asked; a negative count means the
			// peer closed the stream.
			for (int read; offset < 3; offset += read)
				if ((read = in.read(header, offset, 3 - offset)) < 0)
					throw new IOException("Connection closed");
		} catch (IOException e) {
			throw rethrowUnchecked(e);
		}
		// The length counts the header too: bytes 0x80 0x00 0x07 give len 7, so four more bytes
		// are read. The returned array starts with the three header bytes, and reading resumes at
		// offset 3.
		int len = (header[1] << 8 & 0xFF00 | header[2] & 0xFF) & 0xFFFF;
		byte[] body = new byte[len];
		System.arraycopy(header, 0, body, 0, 3);
		for (int read; offset < len; offset += read)
			try {
				if ((read = in.read(body, offset, len - offset)) < 0)
					throw new IOException("Connection closed");
			} catch (IOException e) {
				throw rethrowUnchecked(e);
			}
		return body;
	}

	public final void writePacket(int opcode, byte[] body) {
		// Adds 3 for the opcode and the two length bytes; only the low 16 bits of the length are
		// sent.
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
