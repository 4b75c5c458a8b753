/*
 * Packet exchange used by PacketStream: whole-packet reads and writes, buffer size, new header
 * sets and keys.
 */
import java.io.IOException;

public interface Transport {

  /**
   * Reads a single packet.
   */
  byte[] readPacket() throws IOException;

  void writePacket(int opcode, byte[] bytes) throws IOException;

  int getBufferSize();

  ObexHeaders newMessage();
  
  ObexTransport getKeys();

}
