// Stand-in for the host: writes and reads a boolean index value.
package com.intellij.util.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import org.jetbrains.annotations.NotNull;

public final class BooleanDataDescriptor implements DataExternalizer<Boolean> {
  public static final BooleanDataDescriptor INSTANCE = new BooleanDataDescriptor();

  @Override
  public void save(@NotNull DataOutput out, Boolean value) throws IOException {
    out.writeBoolean(value);
  }

  @Override
  public Boolean read(@NotNull DataInput in) throws IOException {
    return in.readBoolean();
  }
}
