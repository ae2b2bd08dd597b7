// Stand-in for the host: the bytes of a compiled class.
package org.jetbrains.jps.incremental;

import org.jetbrains.annotations.NotNull;

public class BinaryContent {
  private final byte[] myBuffer;

  public BinaryContent(byte @NotNull [] buffer) {
    myBuffer = buffer;
  }

  public byte @NotNull [] getBuffer() {
    return myBuffer;
  }
}
