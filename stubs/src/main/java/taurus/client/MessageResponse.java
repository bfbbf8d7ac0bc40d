// Stand-in for the Taurus client's reply: the server's return code and the message it sent back.
package taurus.client;

public class MessageResponse {
    public final int returnCode;
    public final Message messageData;

    public MessageResponse(int returnCode, Message messageData) {
        this.returnCode = returnCode;
        this.messageData = messageData;
    }
}
