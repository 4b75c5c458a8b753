/*
 * Stores OBEX header values by numeric id and builds the response to an authentication challenge.
 */
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * OBEX headers by id.
 */
public final class ObexHeaders {

    private Hashtable headers = new Hashtable();

    public void setHeader(int id, Object value) {
        // Ids are boxed as Integer, so setting the same id again replaces its value.
        headers.put(new Integer(id), value);
    }

    public Object getHeader(int id) {
        return headers.get(new Integer(id));
    }

    /**
     * Ids come out in Hashtable enumeration order, which need not match the order they were set
     * in.
     */
    public int[] getHeaderIds() throws IOException {
        int[] ids = new int[headers.size()];
        Enumeration keys = headers.keys();
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ((Integer) keys.nextElement()).intValue();
        }
        return ids;
    }

    /**
     * Answers an authentication challenge: the digest of the challenge's nonce and the
     * connection id, then the nonce, as PacketStream checks a response.
     */
    static byte[] buildPacket(byte[] challenge, ObexTransport keys) throws UnsupportedEncodingException {
        byte[] id = keys.getConnectionId();
        // ISO-8859-1 maps each byte to the character of the same value, so HashDigest's low-byte
        // cast hashes the nonce bytes (challenge 2 to 17) and the id bytes unchanged.
        String field = new String(challenge, 2, 16, "iso-8859-1") + ":" + new String(id, 0, id.length, "iso-8859-1");
        HashDigest m = new HashDigest();
        m.update(field.toCharArray(), field.length());
        m.finish();

        // 36 = 2 + 16 + 2 + 16: tag byte 0 is left zero, followed by length 16 and the digest at 2
        // to 17, then tag 2, length 16 and the nonce at 20 to 35.
        byte[] packet = new byte[36];
        packet[1] = 16;
        System.arraycopy(m.getDigest(), 0, packet, 2, 16);
        packet[18] = 2;
        packet[19] = 16;
        System.arraycopy(challenge, 2, packet, 20, 16);
        return packet;
    }
}
