// Stand-in for the Taurus server's route table; the robot manager adds no routes.
package com.taurus.core.routes;

public class Routes {
}
