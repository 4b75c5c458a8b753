/**
 * Default sendSms does nothing; the vendor subclasses here override it.
 */
class SmsSender {

    void sendSms(String phone, String text) {

    }

}
