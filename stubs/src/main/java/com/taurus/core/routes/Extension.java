// Stand-in for the Taurus server's extension base class: the host creates it, calls configRoute
// and onStart, and onStop when it stops.
package com.taurus.core.routes;

public abstract class Extension {
    public abstract void onStart();

    public abstract void configRoute(Routes me);

    public abstract void onStop();
}
