// Stand-in for the Taurus client's connection result codes.
package taurus.client;

public enum SocketCode {
    Connect,
    ConnectFail
}
