import javax.microedition.io.Connection;

/**
 * A GCF connection.
 */
public interface ServerConnection extends Connection {
}
