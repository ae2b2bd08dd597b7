// Stand-in for the host: network helpers.
package com.intellij.util.net;

import java.io.IOException;
import java.net.ServerSocket;

public final class NetUtils {
  /** A free local port, found by opening a socket on any port. */
  public static int findAvailableSocketPort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  /** Copies the whole input to the output; returns the number of bytes copied. */
  public static int copyStreamContent(@org.jetbrains.annotations.Nullable com.intellij.openapi.progress.ProgressIndicator indicator,
                                      java.io.InputStream inputStream, java.io.OutputStream outputStream, long expectedLength)
    throws IOException {
    return (int)inputStream.transferTo(outputStream);
  }

  /** The loopback address, as text. */
  public static String getLocalHostString() {
    return java.net.InetAddress.getLoopbackAddress().getHostAddress();
  }
}
