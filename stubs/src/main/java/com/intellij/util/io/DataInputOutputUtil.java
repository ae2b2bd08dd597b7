// Stand-in for the host: variable-length int encoding of persistent data.
package com.intellij.util.io;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class DataInputOutputUtil {
  public static int readINT(@NotNull DataInput in) throws IOException {
    int val = in.readUnsignedByte();
    if (val < 192) return val;
    int res = val - 192;
    for (int sh = 6; ; sh += 7) {
      int next = in.readUnsignedByte();
      res |= (next & 0x7F) << sh;
      if ((next & 0x80) == 0) return res;
    }
  }

  public static void writeINT(@NotNull DataOutput out, int val) throws IOException {
    if (0 <= val && val < 192) {
      out.writeByte(val);
    }
    else {
      out.writeByte(192 + (val & 0x3F));
      val >>>= 6;
      while (val >= 128) {
        out.writeByte((val & 0x7F) | 0x80);
        val >>>= 7;
      }
      out.writeByte(val);
    }
  }
}
