/*
 * Sends a text message through the imported vendor SMS call, ignoring illegal-argument,
 * not-allowed and I/O failures.
 */
import com.siemens.mp.NotAllowedException;
import com.siemens.mp.gsm.SMS;

import java.io.IOException;

class SiemensSmsSender extends SmsSender {

    final void sendSms(String phone, String text) {
        try {
            SMS.send(phone, text);
        } catch (IllegalArgumentException e) {
        } catch (NotAllowedException e) {
        } catch (IOException e) {
        }
    }
}
