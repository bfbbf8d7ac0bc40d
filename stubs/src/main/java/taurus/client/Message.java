// Stand-in for the Taurus client's message: a command and its parameters.
package taurus.client;

import com.taurus.core.entity.ITObject;

public class Message {
    public final String command;
    public final ITObject param;

    public Message(String command, ITObject param) {
        this.command = command;
        this.param = param;
    }
}
