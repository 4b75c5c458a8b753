/*
 * Checks PacketConnection and ObexHeaders against scripted byte answers, with no radio involved.
 * client() wraps the answers in a fake stream connection and keeps whatever is written to it. Each
 * answer packet is an opcode followed by a two-byte length that counts the whole packet, opcode
 * included.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

import org.junit.Test;

/** The OBEX rules that sending the app rests on. */
public class ObexRulesTest {

    /**
     * 0x90 Continue and 0xC3 Forbidden, each as a bare 3-byte packet.
     */
    static final int[] CONTINUE = {0x90, 0, 3};
    static final int[] FORBIDDEN = {0xC3, 0, 3};

    ByteArrayOutputStream written = new ByteArrayOutputStream();

    /** A client over a link that answers with the given packets and keeps what is written. */
    PacketConnection client(int[]... answers) throws IOException {
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        for (int[] answer : answers) {
            for (int b : answer) {
                in.write(b);
            }
        }
        return new PacketConnection(new StreamConnection() {
            // Each call returns a new stream positioned at the first answer byte.
            public InputStream openInputStream() {
                return new ByteArrayInputStream(in.toByteArray());
            }

            public DataInputStream openDataInputStream() {
                return new DataInputStream(openInputStream());
            }

            public OutputStream openOutputStream() {
                // Written bytes collect in the shared field.
                return written;
            }

            public DataOutputStream openDataOutputStream() {
                return new DataOutputStream(written);
            }

            public void close() {
            }
        });
    }

    @Test
    public void headersEncodeAndDecodeWithTheBodyLast() throws Exception {
        ObexHeaders headers = new ObexHeaders();
        byte[] body = {1, 2, 3};
        headers.setHeader(72, body);
        headers.setHeader(1, "app.jar");
        headers.setHeader(66, "text/plain");
        // 195 is 0xC3, whose top two bits mark a four-byte value in OBEX.
        headers.setHeader(195, new Long(50855));
        byte[] encoded = PacketConnection.encode(headers);
        // The body header takes the last 6 bytes: id 72, a two-byte length of 6 and the three body
        // bytes, so encode places it after every other header.
        assertEquals(72, encoded[encoded.length - 6]);

        ObexHeaders decoded = PacketConnection.decode(encoded, 0);
        assertEquals("app.jar", decoded.getHeader(1));
        assertEquals("text/plain", decoded.getHeader(66));
        assertEquals(new Long(50855), decoded.getHeader(195));
        assertArrayEquals(body, (byte[]) decoded.getHeader(72));
        // Exactly the four headers come back.
        assertEquals(4, decoded.getHeaderIds().length);
    }

    @Test(timeout = 10000)
    public void aRefusedOrCutConnectOrPutEndsInAnIOException() throws Exception {
        try {
            client(FORBIDDEN).connect(null);
            fail("connect refused");
        } catch (IOException expected) {
        }
        try {
            // The packet claims 7 bytes, but the link ends after 3.
            client(new int[] {0xA0, 0, 7}).connect(null);
            fail("link closed before the whole answer");
        } catch (IOException expected) {
        }
        try {
            client(FORBIDDEN).createRequest(new ObexHeaders());
            fail("put refused");
        } catch (IOException expected) {
        }
        // CONTINUE answers the PUT request itself and FORBIDDEN answers the body packet.
        OutputStream out = client(CONTINUE, FORBIDDEN).createRequest(new ObexHeaders()).openOutputStream();
        try {
            // The 100 bytes go out by close at the latest; send then sees an answer other than
            // 0x90 and throws.
            out.write(new byte[100]);
            out.close();
            fail("body refused");
        } catch (IOException expected) {
        }
    }
}
