/*
 * Runs a blocking accept loop that handles one inbound exchange per connection: it reads a single
 * UTF request from the peer, registers the peer and hands the text to the shared BluetoothChat
 * instance for parsing, then replies with a timestamp, the peer list and the messages visible to
 * that peer, joined by a separator token. The constructor must open the notifier before run is
 * called; if it fails, notifier stays null and the loop never starts. The connection and stream
 * fields are reused on every pass and closed at the end of each one.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;

import javax.bluetooth.DataElement;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public final class BluetoothServer implements Runnable {	
  
  private StreamConnectionNotifier notifier;
  private ServiceRecord serviceRecord;
  
  /**
   * Field initializers run before the constructor, so BluetoothChat.instance must already exist
   * when this object is built; the URL registers a serial-port service under the chat UUID with
   * authorization, authentication and encryption off, named after the MIDlet-Name property.
   */
  private String serverUrl = 
      new StringBuffer().append("btspp://localhost:").append(BluetoothChat.chatUuid.toString()).append(";")
      .append("authorize=false;authenticate=false;encrypt=false;name=")
      .append(BluetoothChat.instance.getAppProperty("MIDlet-Name")).toString();

  private StreamConnection clientConnection;

  private DataOutputStream responseStream;

  private DataInputStream requestStream;
  
  BluetoothServer() {
    BluetoothChat.instance.log.print("Create Server");
    
    try {
      notifier = (StreamConnectionNotifier) Connector.open(serverUrl);
      serviceRecord = BluetoothChat.instance.localDevice.getRecord(notifier);

      // The record change only reaches remote devices once updateRecord publishes it below.
      DataElement dataElement = new DataElement(DataElement.DATSEQ);
      // attribute 0x0008
      serviceRecord.setAttributeValue(8, dataElement);
      BluetoothChat.instance.localDevice.updateRecord(serviceRecord);

      BluetoothChat.instance.log.print(new StringBuffer().
          append("Server has been setup: ").append(serverUrl).toString());
 
    } catch (Exception exception) {
      // Failures are only logged; notifier may then be null, which makes run skip its loop.
      BluetoothChat.instance.log.print("Server setup exception " + exception);
    }
  }
  
  public final void run() {
    // Declared outside the loop so the reply step can use it; if an accept fails, it still holds
    // the previous peer's address, or the empty string on the first pass.
    String remoteAddr = "";

    // The finished flag is only checked between connections, because acceptAndOpen blocks until a
    // client arrives.
    while (notifier != null && !BluetoothChat.instance.finished) {
      
      try {
        clientConnection = notifier.acceptAndOpen();
        RemoteDevice peerDevice = RemoteDevice.getRemoteDevice(clientConnection);
        remoteAddr = peerDevice.getBluetoothAddress();
        
        BluetoothChat.instance.log.print("acceptAndOpen()");
        
        requestStream = clientConnection.openDataInputStream();
        // Exactly one length-prefixed UTF string is read per connection.
        String request = requestStream.readUTF();
        
        BluetoothChat.instance.log.print("READ ");
        
        // parse and store message content
        try {
          // The peer is added before parsing, so it stays in the list even when parsing throws.
          BluetoothChat.instance.peers.addPeer(remoteAddr);
          BluetoothChat.instance.parseMessage(request, remoteAddr, false);
          BluetoothChat.instance.log.print("PARSE - ok");
          BluetoothChat.instance.refreshPeerList();
          BluetoothChat.instance.updateDisplay();
        }
        catch (Exception e){
          // A parse failure is only logged; the reply below is still sent.
          BluetoothChat.instance.log.print("PARSE - exception");
        }
        
      }
      catch (Exception e) {
        BluetoothChat.instance.log.print("Server run exception " + e);
      }
      
      try {
        // Each close swallows its exception, so a stream left null by an earlier failure does not
        // end the loop.
        requestStream.close();
      } catch (Exception e) {}

        try {
          responseStream = clientConnection.openDataOutputStream();
          // The reply has the form "<millis>%separator%<peers>%separator%<messages>", with the
          // literal "nomessage" when this peer has no visible messages.
          StringBuffer messageContent = new StringBuffer("");
          messageContent.append(new Date().getTime());
          messageContent.append("%separator%");
          messageContent.append(BluetoothChat.instance.peers.toString());
          messageContent.append("%separator%");
          if (BluetoothChat.instance.messages.countVisible(remoteAddr) == 0){
            messageContent.append("nomessage");
          }
          else{
            messageContent.append(BluetoothChat.instance.messages.serializeVisible(remoteAddr));
          }
          responseStream.writeUTF(messageContent.toString());
          responseStream.flush();
          // only messages that went out are marked as delivered to this peer
          BluetoothChat.instance.messages.addSourceToMatches(remoteAddr);
          BluetoothChat.instance.log.print("send");
        } catch (Exception e) {
        }
      
      
      try {
        responseStream.close();
      } catch (Exception e) {}
      
      try {
        clientConnection.close();
      } catch (Exception e) {}
      
      try {
        // Short pause before accepting the next client.
        Thread.sleep(100);
      } catch (Exception e) {}
      
    }
    
    try {
      // Runs once the loop ends; with a null notifier the exception is ignored.
      notifier.close();
    } catch (Exception e) {}  
  }

}
