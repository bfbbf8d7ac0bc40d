// Stand-in for the Taurus framework's event: named parameters.
package com.taurus.core.events;

import java.util.Map;

public class Event {
    private final Map<String, Object> parameters;

    public Event(Map<String, Object> parameters) { this.parameters = parameters; }

    public Object getParameter(String name) { return parameters.get(name); }
}
