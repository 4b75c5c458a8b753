/**
 * Supplies the connection id that ObexHeaders.buildPacket folds into its digest.
 */
public interface ObexTransport {

  byte[] getConnectionId();
}
