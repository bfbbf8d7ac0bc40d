// Stand-in for the Taurus server that loads the extension: creates the Extension class named on
// the command line, calls configRoute and onStart, and onStop from a shutdown hook.
package com.taurus.core.routes;

public class Launcher {
    public static void main(String[] args) throws Exception {
        Extension extension = (Extension) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        extension.configRoute(new Routes());
        extension.onStart();
        Runtime.getRuntime().addShutdownHook(new Thread(extension::onStop, "extension-stop"));
    }
}
