// Stand-in for the host: a client connected to the JSON-RPC server.
package org.jetbrains.io.jsonRpc;

public class Client {
}
