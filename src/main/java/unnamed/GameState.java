package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends a purchase SMS on its own thread. busy is true while sending; result is 0 while
 * pending, 1 when every message was sent and 2 when one was not.
 */
public class GameState implements Runnable {
    int result;
    boolean busy;
    String text;
    int count;
    String address;

    public void sendSms(String text, int count, String address) {
        this.text = text;
        this.count = count;
        this.address = address;
        this.result = 0;
        this.busy = true;
        new Thread(this).start();
    }

    public void run() {
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) Connector.open("sms://" + this.address);
            for (int i = 0; i < this.count; i++) {
                TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
                message.setPayloadText(this.text);
                connection.send(message);
            }
            this.result = 1;
        } catch (Throwable e) {
            this.result = 2;
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
            }
            this.busy = false;
        }
    }
}
