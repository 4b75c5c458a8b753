import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends the text through the Wireless Messaging API.
 */
class WmaSmsSender extends SmsSender
{
	final void sendSms(String phoneNumber, String message) {
	    // Any failure, such as an unopenable address, is swallowed, so the caller gets no result.
	    try {
			MessageConnection smsconn = 
			 (MessageConnection)Connector.open("sms://" + phoneNumber); 
			
			TextMessage txtmessage = 
		  (TextMessage)smsconn.newMessage(MessageConnection.TEXT_MESSAGE);
			
			txtmessage.setPayloadText(message);
			     smsconn.send(txtmessage);
			     smsconn.close();
	    } catch (Exception e) {
	    }
	}
}
