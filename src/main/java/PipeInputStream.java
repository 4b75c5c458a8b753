/*
 * append keeps the unread tail and adds the new bytes after it, and read consumes them one at a
 * time.
 */
import java.io.InputStream;

/**
 * The body bytes of an operation's responses, in the order they came.
 */
public final class PipeInputStream extends InputStream {

    private byte[] buffer = new byte[0];

    private int position = 0;

    PipeInputStream(PacketStream stream) {
    }

    void append(byte[] bytes) {
        // With 5 bytes buffered, 3 read and 4 appended, the new buffer holds 2 + 4 = 6 bytes, and
        // position restarts at 0.
        byte[] joined = new byte[buffer.length - position + bytes.length];
        System.arraycopy(buffer, position, joined, 0, buffer.length - position);
        System.arraycopy(bytes, 0, joined, buffer.length - position, bytes.length);
        buffer = joined;
        position = 0;
    }

    public int read() {
        // -1 only means nothing is buffered right now; a later append makes read return data
        // again.
        if (position == buffer.length) {
            return -1;
        }
        return buffer[position++] & 0xFF;
    }
}
