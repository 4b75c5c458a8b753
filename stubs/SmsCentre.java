import java.io.IOException;
import java.util.Date;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

/**
 * Stand-in for the phone network's SMS centre. Plugged into MicroEmulator with
 * "--impl SmsCentre", it serves the WMA connections sms://<number> and prints each text
 * message sent to standard output, with its number. An sms:// connection with no number
 * only receives, so a message sent on it has no address and is refused.
 */
public final class SmsCentre extends ConnectorAdapter implements ImplementationInitialization {

    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("sms", this);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    public Connection open(String name, int mode, boolean timeouts) {
        return new SmsConnection(name);
    }

    static final class SmsConnection implements MessageConnection {

        private final String address;

        SmsConnection(String url) {
            address = url.length() > "sms://".length() ? url : null;
        }

        public Message newMessage(String type) {
            return newMessage(type, address);
        }

        public Message newMessage(String type, String address) {
            // A binary message type is refused here, while the WMA API would give a BinaryMessage
            // for it; only text messages can be made.
            if (!TEXT_MESSAGE.equals(type)) {
                throw new IllegalArgumentException("only text messages: " + type);
            }
            Text text = new Text();
            text.address = address;
            return text;
        }

        public void send(Message message) throws IOException {
            if (message.getAddress() == null) {
                throw new IllegalArgumentException("the message has no address");
            }
            System.out.println("SMS to " + message.getAddress().substring("sms://".length())
                    + ": " + ((TextMessage) message).getPayloadText());
        }

        /**
         * Throws for every message, where the WMA API returns the number of segments needed, or 0
         * if the message cannot be sent.
         */
        public int numberOfSegments(Message message) {
            throw new UnsupportedOperationException("numberOfSegments");
        }

        public Message receive() throws IOException {
            throw new IOException("the SMS centre stand-in delivers no messages");
        }

        public void setMessageListener(MessageListener listener) throws IOException {
            throw new IOException("the SMS centre stand-in delivers no messages");
        }

        public void close() {
        }
    }

    static final class Text implements TextMessage {

        String address;
        private String payload;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return null;
        }

        public String getPayloadText() {
            return payload;
        }

        public void setPayloadText(String payload) {
            this.payload = payload;
        }
    }
}
