/*
 * Holds one session's id, text, address, name, timestamp, read flag and a list of entries; each
 * instance gets a random numeric id string, and containsEntry matches entries by their toString
 * value.
 */
import java.util.Random;
import java.util.Vector;

public final class SessionInfo {
      
    public String id;
    public String text;
    
    public String address;
    public String name;
    public long timestamp;
   
    public boolean read = false;

    public Vector entries = new Vector();
    
    SessionInfo(){
      Random r = new Random();
      id = new StringBuffer().append("").append(Math.abs(r.nextInt())).toString();
    }
    
    public final boolean containsEntry(String entry) {
      for (int i = 0; i < entries.size(); i++) {
        if (entry.equals(entries.elementAt(i).toString())) return true;
      }
      return false;
    }
    
  }
