import javax.microedition.io.ContentConnection;

/**
 * An OBEX operation, read and written as a content connection.
 */
public interface ObexConnection extends ContentConnection {
}
