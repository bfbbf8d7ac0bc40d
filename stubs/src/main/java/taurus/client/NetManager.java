// Stand-in for the Taurus client's event pump: replies and events of every client wait here
// until processEvents() runs them on the thread that calls it.
package taurus.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class NetManager {
    private static final Queue<Runnable> EVENTS = new ConcurrentLinkedQueue<>();

    static void post(Runnable event) { EVENTS.add(event); }

    public static void processEvents() {
        for (Runnable event = EVENTS.poll(); event != null; event = EVENTS.poll()) {
            event.run();
        }
    }
}
