import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Sends what is written as the body of PUT packets.
 */
public final class ObexPutStream extends OutputStream {

    private PacketStream stream;

    private ByteArrayOutputStream pending = new ByteArrayOutputStream();

    ObexPutStream(PacketStream stream) {
        this.stream = stream;
    }

    public void write(int b) throws IOException {
        pending.write(b);
        // the packet header, the body header and a connection id take 11 bytes
        if (pending.size() == stream.transport.getBufferSize() - 11) {
            // With a 0x2000 buffer, each packet carries 8181 body bytes.
            send();
        }
    }

    /**
     * Sends what is left; PacketStream.close() then sends the final PUT.
     */
    public void close() throws IOException {
        send();
    }

    private void send() throws IOException {
        // An empty buffer sends nothing, so close after a full packet adds no packet.
        if (pending.size() == 0) {
            return;
        }
        stream.message.setHeader(72, pending.toByteArray());
        pending.reset();
        // Opcode 2 is a PUT that is not the last. Only the first packet carries headers set before
        // writing, since message is then replaced.
        stream.transport.writePacket(2, PacketConnection.encode(stream.message));
        stream.message = stream.transport.newMessage();

        byte[] response = stream.transport.readPacket();
        // Any answer other than 0x90 (continue) ends the send, with the code given in hex.
        if (response[0] != (byte) 0x90) {
            throw new IOException("Command not accepted " + Integer.toHexString(response[0] & 0xff));
        }
    }
}
