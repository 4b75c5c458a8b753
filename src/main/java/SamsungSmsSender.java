/*
 * Sends a text message through the imported vendor SMS API only when it reports support; any
 * exception is ignored.
 */
import com.samsung.util.SM;
import com.samsung.util.SMS;

class SamsungSmsSender extends SmsSender {

  final void sendSms(String phone, String text) {
    try {
      if (SMS.isSupported()) {
        SM sm = new SM();
        sm.setDestAddress(phone);
        sm.setData(text);
        SMS.send(sm);
      }
    } catch (Exception e) {}
  }
}
