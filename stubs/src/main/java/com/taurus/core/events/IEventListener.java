// Stand-in for the Taurus framework's event listener.
package com.taurus.core.events;

public interface IEventListener {
    void handleEvent(Event evt);
}
