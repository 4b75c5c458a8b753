/*
 * Carries one request over a Transport: the constructor sends the given headers, reads the reply,
 * answers an authentication request when the transport has keys, and then either rejects the reply
 * or merges its headers into the outgoing set, appending body data to the input pipe. For opcode 3
 * it keeps exchanging empty packets until the peer returns 0xA0. The streams handed to callers are
 * an ObexPutStream and a PipeInputStream built over this object. close sends one final empty 130
 * packet only when the constructor left the request open. With a transport other than a
 * PacketConnection nothing is sent and the headers are only stored.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public final class PacketStream implements ObexConnection {

    /** Stream connection. */
    Transport transport;

    /** Request headers. */
    ObexHeaders message;

    /** Headers received from the server. */
    private ObexHeaders outgoing;

    /** Output stream. */
    private OutputStream output;

    /** Input stream. */
    InputStream input;

    /**
     * -1 until a 195 header arrives through applyResponse.
     */
    private long length = -1;

    /**
     * null until a 66 header arrives through applyResponse.
     */
    private String type = null;

    boolean encrypted = false;

    int version;

    /**
     * Set only after an accepted request whose opcode is neither 130 nor 3.
     */
    private boolean needsClose = false;

    /**
     * Writes the headers to the transport if it is a packet connection, reads back the response and
     * applies it.
     *
     * @param transport
     * @param out (headers to send)
     * @param opcode (the first byte to send)
     */
    protected PacketStream(Transport transport, ObexHeaders out, int opcode) throws IOException {
        this.transport = transport;
        message = out;
        output = new ObexPutStream(this);
        input = new PipeInputStream(this);
        version = 2;

        // Header 73 forces opcode 130, whatever the caller passed.
        if (out.getHeader(73) != null) {
            opcode = 130;
        }

        // Only a PacketConnection exchanges packets here.
        if (transport instanceof PacketConnection) {
            // Write the headers
            transport.writePacket(opcode, PacketConnection.encode(out));

            // Read the response
            byte[] body = transport.readPacket();
            // Decoding starts at 3 to skip the packet header.
            ObexHeaders incoming = PacketConnection.decode(body, 3);

            // Handle authentication challenges
            byte[] challenge = (byte[]) incoming.getHeader(78);
            if (challenge != null) {
                // The challenge is only examined when the transport supplies keys.
                if (transport.getKeys() != null) {
                    PacketConnection pc = ((PacketConnection) transport);
                    byte[] nonce = new byte[16];
                    byte[] realm = null;

                    // Skip the optional realm that follows the nonce
                    int offset = 16 + 2;
                    if (challenge.length < offset) {
                        throw new IOException("Invalid authentication challenge");
                    }
                    System.arraycopy(challenge, 2, nonce, 0, 16);
                    if (challenge.length > 19 && challenge[18] == 1) {
                        realm = new byte[challenge[19] & 0xFF];
                        if (challenge.length < 20 + realm.length) {
                            throw new IOException("Invalid authentication challenge");
                        }
                        System.arraycopy(challenge, 20, realm, 0, realm.length);
                        offset += 2 + realm.length;
                    }

                    // Extract the connection id
                    byte[] id = pc.getKeys().getConnectionId();

                    if (challenge.length >= offset + 2 + 16 && challenge[offset] == 2) {
                        pc.authKey = new byte[16];
                        System.arraycopy(challenge, offset + 2, pc.authKey, 0, 16);
                    }

                    // Fails when neither this challenge nor an earlier one supplied a 16-byte key.
                    if (pc.authKey == null || pc.authKey.length < 16) {
                        throw new IOException("Authentication failure");
                    }

                    byte[] gen = null;
                    try {
                        // The digest input is the 16 key bytes as ISO-8859-1, a colon and the
                        // connection id bytes; its result must equal the nonce, compared as
                        // ISO-8859-1 strings.
                        String field = new String(pc.authKey, 0, 16, "iso-8859-1");
                        field += (":" + new String(id, 0, id.length, "iso-8859-1"));
                        HashDigest m = new HashDigest();
                        m.update(field.toCharArray(), field.length());

                        m.finish();
                        gen = m.getDigest();

                        String response = new String(nonce, "iso-8859-1");
                        String compute = new String(gen, "iso-8859-1");

                        if (!compute.equals(response)) {
                            throw new IOException("Authentication failure");
                        }

                    } catch (UnsupportedEncodingException e) {}
                }
            }

            byte[] authreq = (byte[]) incoming.getHeader(77);
            // When header 77 arrives and keys exist, header 78 is set to a value that
            // ObexHeaders.buildPacket builds from it, and the whole request is sent once more;
            // body and incoming are replaced by the new reply.
            if (authreq != null) {
                if (transport.getKeys() != null) {
                    out.setHeader(78, ObexHeaders
                            .buildPacket(authreq, transport.getKeys()));
                    transport.writePacket(opcode, PacketConnection.encode(out));
                    body = transport.readPacket();
                    incoming = PacketConnection.decode(body, 3);
                }
            }

            // Only 0x90 and 0xA0 are accepted; the error names both the reply code and the opcode
            // in hex, such as "Command not accepted 41(2)".
            if (body[0] != (byte) 0x90 && body[0] != (byte) 0xA0) {
                throw new IOException("Command not accepted " + Integer.toHexString(body[0] & 0xff)
                        + "(" + Integer.toHexString(opcode & 0xff) + ")");
            } else {
                applyResponse(incoming);

                // Requests other than 130 and 3 stay open, so close must send the closing packet.
                if (opcode != 130 && opcode != 3) {
                    needsClose = true;
                }

                // Opcode 3 answered with 0x90 keeps exchanging until 0xA0.
                if (opcode == 3 && body[0] != (byte) 0xA0) {
                    exchangeUntilAccepted();
                }
                // message is replaced by an empty header set from the transport after the
                // exchange.
                message = transport.newMessage();
            }
        } else {
            // Without packet exchange the headers are only kept as the outgoing set.
            outgoing = out;
        }
    }

    /**
     * Sends more requests until the operation is accepted.
     */
    private void exchangeUntilAccepted() throws IOException {
        byte[] response;

        do {
            // Each round sends opcode 3 with an empty body and merges the reply's headers; any
            // code other than 0xA0 continues the loop.
            transport.writePacket(3, new byte[] {});
            response = transport.readPacket();

            applyResponse(PacketConnection.decode(response, 3));

        } while (response[0] != (byte) 0xA0);
    }

    // ---------------------------------------------------------------- //
    // Connection interface
    // ---------------------------------------------------------------- //

    public String getEncoding() {
        return null;
    }

    public long getLength() {
        return length;
    }

    public String getType() {
        return type;
    }

    public DataInputStream openDataInputStream() {
        return new DataInputStream(input);
    }

    public InputStream openInputStream() {
        return input;
    }

    public DataOutputStream openDataOutputStream() {
        return new DataOutputStream(output);
    }

    public OutputStream openOutputStream() {
        return output;
    }

    public void close() {
        // Does nothing unless the constructor left the request open; the reply is read and
        // ignored, errors are swallowed, and the transport itself stays open.
        if (!needsClose) {
            return;
        }

        try {
            transport.writePacket(130, new byte[] {});
            transport.readPacket();
        } catch (IOException exception) {

        }
    }

    // ---------------------------------------------------------------- //
    // Private methods
    // ---------------------------------------------------------------- //

    /**
     * Applies the incoming headers to the set of outgoing headers. The incoming headers will
     * overwrite fields in the outgoing headers. Also, body data will be appended to the pipe that's
     * used to hold body data.
     *
     * @param incoming
     */
    private void applyResponse(ObexHeaders incoming) {
        if (outgoing == null) {
            // The outgoing set is created on the first reply that is applied.
            outgoing = transport.newMessage();
        }

        // Store the headers in the current message
        int[] ids = new int[0];

        try {
            ids = incoming.getHeaderIds();
        } catch (IOException e) {}

        for (int i = 0; i < ids.length; i++) {
            // Body ids 72 and 73 are appended to the input pipe instead of being stored; every
            // other id overwrites the outgoing entry with that id, and 195 and 66 also update
            // length and type.
            if (ids[i] == 72 || ids[i] == 73) {
                ((PipeInputStream) input).append((byte[]) incoming.getHeader(ids[i]));
            } else {
                // Handle method specific headers
                if (ids[i] == 195) {
                    length = ((Long) incoming.getHeader(195)).longValue();
                } else if (ids[i] == 66) {
                    type = (String) incoming.getHeader(66);
                }
                outgoing.setHeader(ids[i], incoming.getHeader(ids[i]));
            }
        }
    }
}
