/*
 * A Connection subtype adding no members, implemented by PacketConnection.
 */
import javax.microedition.io.Connection;

public interface BtConnection extends Connection {}
