/*
 * Implements an OBEX-style client over a stream connection: each packet is an opcode byte, a
 * two-byte big-endian total length and a body, and each header is an id byte followed by either a
 * two-byte length and value or a fixed four-byte integer. connect negotiates the maximum packet
 * size and records any connection id, after which writePacket prefixes every outgoing body with
 * that id. createRequest hands the connection to a PacketStream, which drives a request through
 * writePacket, readPacket, encode and decode. Both streams are opened in the constructor and
 * closed together by close.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

public final class PacketConnection implements Transport, BtConnection {

  /** Maximum packet size. */
  private int mtu;

  /** Underlying stream connection. */
  private StreamConnection connection;

  /** Connection id, -1 if none. */
  private long connectionId;

  /** Input stream. */
  private InputStream input;

  /** Output stream. */
  private OutputStream output;


  private ObexTransport keys;

  /**
   * Set by PacketStream from an authentication challenge; null until then, and once set it is kept
   * for later challenges.
   */
  byte[] authKey = null;
  
  /**
   * Create a OBEX client connection.
   *
   * @param connection Bluetooth connection to use
   */
  public PacketConnection(StreamConnection connection) throws IOException {
    // Size proposed in the connect packet; replaced by the value the server returns.
    mtu = 8192;
    // -1 means no id, so writePacket adds no id bytes.
    connectionId = -1;
    keys = null;
    this.connection = connection;
    output = connection.openOutputStream();
    input = connection.openInputStream();
  }

  /**
   * Closes the streams and the underlying connection.
   */
  public void close() throws IOException {
    input.close();
    output.close();
    connection.close();
  }

  /**
   * @see Transport#newMessage()
   */
  public ObexHeaders newMessage() {
    return new ObexHeaders();
  }

  public ObexHeaders connect(ObexHeaders headers) throws IOException {
    // Connect body: bytes 16 and 0, the proposed size big-endian (8192 gives 0x20 0x00), then the
    // encoded headers.
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    output.write(16);
    output.write(0);
    output.write(new byte[] {(byte) (mtu >> 8), (byte) mtu});
    output.write(encode(headers));
    // Sent while connectionId is still -1, so the connect packet carries no id.
    writePacket(128, output.toByteArray());

    // Parse response
    byte[] responseBytes = readPacket();
    // The reply needs its 3-byte packet header plus four more bytes, the last two of which hold
    // the server's size.
    if (responseBytes.length < 7) {
      throw new IOException("Invalid connect response");
    }
    // The server's size becomes the new mtu; bytes 0x04 0x00 give 1024, which getBufferSize then
    // reports.
    mtu = (((responseBytes[5] & 0xFF) << 8) | (responseBytes[6] & 0xFF)) & 0xFFFF;
    ObexHeaders responseHeaders = decode(responseBytes, 7);

    responseHeaders.getHeader(78);
    responseHeaders.getHeader(77);
    
    // Check that the connection was successful
    if (responseBytes[0] != (byte) 0xA0) {
        throw new IOException("Connection not accepted "
                + Integer.toHexString(responseBytes[0] & 0xff));
    } else {
        // From here on writePacket prefixes every packet with this id.
        if (responseHeaders.getHeader(203) != null) {
            connectionId = ((Long) responseHeaders
                    .getHeader(203)).longValue();
        }
        return responseHeaders;
    }
  }

  /**
   * Disconnects from the obex server. This is done on the transport level by actually sending a
   * command and receiving a response.
   *
   * @param headers
   * @return response header
   */
  public ObexHeaders disconnect(ObexHeaders headers) throws IOException {
    // Construct packet
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    output.write(encode(headers));
    writePacket(129, output.toByteArray());

    // Parse response
    byte[] responseBytes = readPacket();
    // Any reply code other than 0xA0 fails; the reply headers start after the 3-byte packet
    // header.
    if (responseBytes[0] != (byte) 0xA0) {
      throw new IOException("Disconnection error");
    } else {
      return decode(responseBytes, 3);
    }
  }

  /**
   * Creates a request stream that sends the given headers.
   *
   * @param headers (headers to send)
   * @return stream for sending request
   */
  public PacketStream createRequest(ObexHeaders headers) throws IOException {
    // The request starts with opcode 2; PacketStream switches it to 130 when header 73 is present.
    return new PacketStream(this, headers, 2);
  }


  // ---------------------------------------------------------------- //
  // Transport interface methods
  // ---------------------------------------------------------------- //

  /**
   * Write a packet to the byte stream prepending it with the length of the
   * packet.
   *
   * @param opcode opcode
   * @param body packetbody
   * @see Transport#writePacket(int, byte[])
   */
  public void writePacket(int opcode, byte[] body) throws IOException {
    // Prepend packet with length
    int c = 3 + body.length;

    // An id adds five bytes: the marker 0xCB and four big-endian id bytes; a 10-byte body with an
    // id gives a total length of 18.
    if (connectionId != -1) {
      c += 5;
    }

    byte[] packet = new byte[c];
    packet[0] = (byte) opcode;
    packet[1] = (byte) (c >> 8);
    packet[2] = (byte) c;

    if (connectionId != -1) {
      packet[3] = (byte) 0xCB;
      packet[4] = (byte) ((connectionId >> 24) & 0xFF);
      packet[5] = (byte) ((connectionId >> 16) & 0xFF);
      packet[6] = (byte) ((connectionId >> 8) & 0xFF);
      packet[7] = (byte) (connectionId & 0xFF);
    }

    // The body fills the tail of the packet, after the header and the optional id.
    System.arraycopy(body, 0, packet, c - body.length, body.length);

    // Move the first two body bytes in front of the connection id
    if (opcode == 133) {
      // Needs a body of at least two bytes; the arraycopy shifts the id two places right,
      // overwriting body[0] and body[1] at their old place, so the packet reads opcode, length,
      // body[0], body[1], id, then the rest of the body.
      byte hi = body[0];
      byte low = body[1];
      System.arraycopy(packet, 3, packet, 5, packet.length - body.length - 3);
      packet[3] = hi;
      packet[4] = low;

    }

    output.write(packet);
    output.flush();
  }

  /**
   * @see Transport#readPacket()
   */
  public byte[] readPacket() throws IOException {
    // Read the packet header first (3 bytes)
    byte[] temp = new byte[3];
    int offset = 0;
    int read;
    // read may return fewer bytes than asked, so it is repeated until the 3-byte header is
    // complete.
    while (offset < 3) {
      if ((read = input.read(temp, offset, 3 - offset)) < 0) {
        throw new IOException("Connection closed");
      }
      offset += read;
    }

    // The length counts the header itself, so values below 3 are rejected; the returned array
    // keeps the header, which is why callers decode from offset 3.
    int length = ((temp[1] & 0xFF) << 8) | (temp[2] & 0xFF);
    if (length < 3) {
      throw new IOException("Invalid packet length " + length);
    }
    byte[] packet = new byte[length];
    System.arraycopy(temp, 0, packet, 0, 3);
    offset = 3;

    while (offset < packet.length) {
      if ((read = input.read(packet, offset, packet.length - offset)) < 0) {
        throw new IOException("Connection closed");
      }
      offset += read;
    }

    return packet;
  }

  private static long readInt(byte[] body, int offset) {
    // Reads four bytes big-endian as an unsigned value; 00 00 01 00 gives 256.
    long value = 0;
    for (int i = 0; i < 4; i++) {
      value <<= 8;
      value |= body[offset++] & 0xFF;
    }
    return value;

  }

  /**
   * Encodes the headers into their wire form.
   *
   * @param headers source headers
   * @return encoded header(s)
   */
  protected static byte[] encode(ObexHeaders headers) {
    if (headers == null) {
      // A null header set encodes to nothing, so packets can be sent with no headers.
      return new byte[0];
    }

    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    int[] ids = new int[0];

    try {
      // If the ids cannot be read, ids stays empty and the result is empty.
      ids = headers.getHeaderIds();
    } catch (IOException e1) {}
    int bodyIndex = -1;
    Object temp;

    // Once a body id is seen the bound grows by one, adding a pass at i == ids.length that writes
    // the deferred body and then breaks; only the last body id found is kept. For ids {72, 1,
    // 195}: 72 is skipped, 1 and 195 are written, then the extra pass writes 72.
    for (int i = 0; i < ids.length + ((bodyIndex == -1 ? 0 : 1)); i++) {
      temp = null;

      // The deferred body header is written last
      if (i == ids.length) {
        temp = headers.getHeader(ids[bodyIndex]);
        i = bodyIndex;

      } else {
        // Body headers are deferred until all other headers are written
        if (ids[i] == 72 || ids[i] == 73) {
          bodyIndex = i;
          continue;

        } else {
          // Normal case
          temp = headers.getHeader(ids[i]);
        }
      }

      try {
        // If the id is for unicode, convert it byte byte array format
        // and store it into the temp object
        stream.write(ids[i]);
        switch (ids[i]) {
          case 1:
          case 5: {
            // Each UTF-8 byte goes into the low half of a two-byte unit with a zero high half,
            // followed by a two-byte zero terminator; "ab" gives 00 61 00 62 00 00 with a length
            // field of 9.
            final byte[] bytes = ((String) temp).getBytes("UTF-8");

            // 3 byte header plus 2 extra for the null
            byte[] unicodeBytes = new byte[(bytes.length << 1) + 2];
            for (int x = 0; x < unicodeBytes.length; x++) {
              unicodeBytes[x] = 0;
            }

            for (int x = 0; x < bytes.length; x++) {
              unicodeBytes[(x << 1) + 1] = bytes[x];

            }
            writeLength(stream, 3 + unicodeBytes.length);
            stream.write(unicodeBytes);
            break;
          }

          case 66: {
            String value = (String) temp;
            // ISO-8859-1 bytes plus one zero terminator; "abc" gives a length field of 7.
            writeLength(stream, 3 + value.length() + 1);
            stream.write(value.getBytes("iso-8859-1"));
            stream.write(new byte[] { 0 });
            break;
          }

          case 192:
          case 195: {
            // Written as four big-endian bytes with no length field, so only the low 32 bits are
            // sent; 1000 gives 00 00 03 E8.
            long val = ((Long) temp).longValue();
            byte[] bytes = new byte[4];
            bytes[0] = (byte) ((val >> 24) & 0xFF);
            bytes[1] = (byte) ((val >> 16) & 0xFF);
            bytes[2] = (byte) ((val >> 8) & 0xFF);
            bytes[3] = (byte) (val & 0xFF);
            try {
              stream.write(bytes);
            } catch (Exception e) {
            }
            break;
          }

          default: {
            // Any other id is taken to hold a byte array and is written with a length field.
            byte[] raw = (byte[]) temp;
            writeLength(stream, 3 + raw.length);
            stream.write(raw);
          }
        }

      } catch (IOException e) {

      }
      if (i == bodyIndex) {
        break;
      }
    }
    return stream.toByteArray();
  }

  protected static ObexHeaders decode(byte[] packet, int offset) {
    // Walks the headers from offset to the end of the packet and stops at the first truncated or
    // inconsistent one, keeping those decoded so far.
    ObexHeaders headers = new ObexHeaders();
    int id;
    int headerLength;

    while (offset < packet.length) {
      id = packet[offset] & 0xFF;
      boolean fixedLength = id == 192 || id == 195 || id == 203;
      // Ids 192, 195 and 203 need five bytes; any other header needs at least its 3-byte prefix.
      if (packet.length - offset < (fixedLength ? 5 : 3)) {
        break;
      }
      headerLength = (((packet[offset + 1] & 0xFF) << 8) | (packet[offset + 2] & 0xFF)) & 0xFFFF;
      // A variable header must cover its own prefix and fit inside the packet.
      if (!fixedLength && (headerLength < 3 || headerLength > packet.length - offset)) {
        break;
      }

      switch (id) {
        case 1:
        case 5:
          try {
            // Reverses encode: takes the low byte of each two-byte unit and drops the terminator;
            // a length of 9 gives (9 - 5) / 2 = 2 characters.
            byte[] raw = new byte[(headerLength - 2 - 3) / 2];
            for (int i = 0; i < raw.length; i++) {
              raw[i] = packet[offset + 3 + 1 + (i << 1)];
            }
            headers.setHeader(id, new String(raw, "UTF-8"));
          } catch (Exception exp) {
            System.err.println(headerLength + " " + offset + " " + packet.length);
          }
          break;

        case 66:
          try {
            String value = null;
            // A trailing zero terminator is stripped when present.
            if (packet[offset + headerLength - 1] != 0) {
              value = new String(packet, offset + 3, headerLength - 3, "iso-8859-1");
            } else {
              value = new String(packet, offset + 3, headerLength - 1 - 3, "iso-8859-1");
            }

            headers.setHeader(id, value);
          } catch (Exception exp) {
          }
          break;

        case 192:
        case 195:
        case 203:
          headers.setHeader(id, new Long(readInt(packet, offset + 1)));
          // Fixed headers always advance by five, whatever their second and third bytes hold.
          headerLength = 5;
          break;

        default:
          // A length of exactly 3 means an empty value, and nothing is stored.
          if (headerLength > 3) {
            try {
              byte[] bytes = new byte[headerLength - 3];
              System.arraycopy(packet, offset + 3, bytes, 0, bytes.length);
              headers.setHeader(id, bytes);
            } catch (Exception exception) {
              System.err.println("Error in parsing " + Integer.toHexString(id));

              for (int i = offset; i < packet.length; i++) {
                System.err.print(Integer.toHexString(packet[i] & 0xFF) + " ");
              }
              System.err.println();
            }
          }
      }
      // Variable lengths are at least 3 and fixed ones 5, so the loop always moves forward.
      offset += headerLength;
    }
    return headers;
  }

  // ---------------------------------------------------------------- //
  // Private methods
  // ---------------------------------------------------------------- //

  private static void writeLength(ByteArrayOutputStream stream, int length) {
    byte[] byte1 = new byte[2];
    // Two bytes, big-endian.
    byte1[0] = (byte) (length >> 8);
    byte1[1] = (byte) length;

    try {
      stream.write(byte1);
    } catch (Exception exception) {
    }
  }

  public int getBufferSize() {
    // 8192 until connect replaces it with the server's size.
    return mtu;
  }

  public ObexTransport getKeys() {
    return null;
  }
}
