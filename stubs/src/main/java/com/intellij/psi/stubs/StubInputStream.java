// Stand-in for the host: the stream a stub tree is read from (variable-length ints, names).
package com.intellij.psi.stubs;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class StubInputStream extends DataInputStream {
  public StubInputStream(@NotNull InputStream in) {
    super(in);
  }

  public String readUTFFast() throws IOException {
    return readUTF();
  }

  /**
   * Here this reads a fixed four-byte int, unlike the platform's stream, whose readVarInt reads a
   * variable-length encoding.
   */
  public int readVarInt() throws IOException {
    return readInt();
  }

  public @Nullable String readNameString() throws IOException {
    return readBoolean() ? readUTF() : null;
  }

  public @Nullable com.intellij.util.io.StringRef readName() throws IOException {
    return com.intellij.util.io.StringRef.fromString(readNameString());
  }
}
