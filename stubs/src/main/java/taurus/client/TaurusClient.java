// Stand-in for the Taurus client: a TCP connection to "host:port" that sends commands with a
// callback for each reply. The connect event, pushed events and replies are queued for
// NetManager.processEvents().
package taurus.client;

import com.taurus.core.entity.ITObject;
import com.taurus.core.events.Event;
import com.taurus.core.events.IEventListener;
import com.taurus.core.util.ICallback;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class TaurusClient {
    public enum ConnectionProtocol { Tcp }

    private final String host;
    private final int port;
    private final AtomicInteger lastId = new AtomicInteger();
    private final Map<Integer, ICallback<MessageResponse>> callbacks = new ConcurrentHashMap<>();
    private final Map<String, List<IEventListener>> listeners = new ConcurrentHashMap<>();
    private volatile Socket socket;
    private volatile DataOutputStream out;

    public TaurusClient(String address, String gameId, ConnectionProtocol protocol) {
        int colon = address.lastIndexOf(':');
        this.host = address.substring(0, colon);
        this.port = Integer.parseInt(address.substring(colon + 1));
    }

    /** Connects and reads on a thread of its own; the "connect" event tells how it went. */
    public void connect() {
        Thread reader = new Thread(this::connectAndRead, "TaurusClient-" + host + ":" + port);
        reader.setDaemon(true);
        reader.start();
    }

    private void connectAndRead() {
        try (Socket connection = new Socket()) {
            connection.connect(new InetSocketAddress(host, port), 5000);
            out = new DataOutputStream(new BufferedOutputStream(connection.getOutputStream()));
            socket = connection;
            dispatch("connect", "code", SocketCode.Connect);
            DataInputStream in = new DataInputStream(new BufferedInputStream(connection.getInputStream()));
            while (true) {
                Wire frame = Wire.read(in);
                Message message = new Message(frame.command, frame.param);
                if (frame.id == 0) {
                    dispatch("onevent", "msg", message);
                    continue;
                }
                ICallback<MessageResponse> callback = callbacks.remove(frame.id);
                if (callback != null) {
                    NetManager.post(() -> callback.action(new MessageResponse(frame.code, message)));
                }
            }
        } catch (IOException e) {
            if (socket == null) {
                dispatch("connect", "code", SocketCode.ConnectFail);
            }
        }
    }

    private void dispatch(String type, String name, Object value) {
        NetManager.post(() -> {
            Event event = new Event(Map.of(name, value));
            for (IEventListener listener : listeners.getOrDefault(type, List.of())) {
                listener.handleEvent(event);
            }
        });
    }

    public boolean isConnected() {
        Socket connection = socket;
        return connection != null && !connection.isClosed();
    }

    /** A command that cannot be written is answered with return code -1. */
    public void send(String command, ITObject param, ICallback<MessageResponse> callback) {
        int id = lastId.incrementAndGet();
        if (callback != null) {
            callbacks.put(id, callback);
        }
        try {
            if (!isConnected()) {
                throw new IOException("not connected");
            }
            Wire.write(out, id, command, 0, param);
        } catch (IOException e) {
            ICallback<MessageResponse> failed = callbacks.remove(id);
            if (failed != null) {
                NetManager.post(() -> failed.action(new MessageResponse(-1, null)));
            }
        }
    }

    public void addEventListener(String type, IEventListener listener) {
        listeners.computeIfAbsent(type, key -> new CopyOnWriteArrayList<>()).add(listener);
    }

    /** Drops the waiting reply callbacks and the event listeners; the connection stays. */
    public void clearResponse() {
        callbacks.clear();
        listeners.clear();
    }

    public void killConnection() {
        try {
            Socket connection = socket;
            if (connection != null) {
                connection.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }
}
