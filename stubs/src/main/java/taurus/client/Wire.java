// The stand-in client's own wire format, not the framework's: each frame is an int id (0 for an
// event the server pushes), the command, an int code (0 on requests) and the TObject parameters.
package taurus.client;

import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Wire {
    public final int id;
    public final String command;
    public final int code;
    public final TObject param;

    private Wire(int id, String command, int code, TObject param) {
        this.id = id;
        this.command = command;
        this.code = code;
        this.param = param;
    }

    public static Wire read(DataInputStream in) throws IOException {
        return new Wire(in.readInt(), in.readUTF(), in.readInt(), TObject.read(in));
    }

    public static void write(DataOutputStream out, int id, String command, int code, ITObject param)
            throws IOException {
        synchronized (out) {
            out.writeInt(id);
            out.writeUTF(command);
            out.writeInt(code);
            ((TObject) param).write(out);
            out.flush();
        }
    }
}
