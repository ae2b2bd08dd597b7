// Stand-in for the host: the JSON-RPC server that talks to connected clients (nothing is sent here).
package org.jetbrains.io.jsonRpc;

import io.netty.buffer.ByteBuf;
import org.jetbrains.annotations.NotNull;

public class JsonRpcServer {
  /** Sends the client a call of the domain's command with the arguments. */
  public void send(@NotNull Client client, @NotNull String domain, @NotNull String command, Object... arguments) {
  }

  /** Sends the client a call of the domain's command with the arguments and the content as a raw part; whether it went. */
  public boolean sendWithRawPart(@NotNull Client client, @NotNull String domain, @NotNull String command,
                                 @NotNull ByteBuf rawPart, Object @NotNull [] arguments) {
    return false;
  }
}
