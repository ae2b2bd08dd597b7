// Stand-in for the host: the stream a stub tree is written to (variable-length ints, names).
package com.intellij.psi.stubs;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class StubOutputStream extends DataOutputStream {
  public StubOutputStream(@NotNull OutputStream out) {
    super(out);
  }

  public void writeUTFFast(@NotNull String value) throws IOException {
    writeUTF(value);
  }

  public void writeVarInt(int value) throws IOException {
    writeInt(value);
  }

  public void writeName(@Nullable String name) throws IOException {
    writeBoolean(name != null);
    if (name != null) writeUTF(name);
  }
}
