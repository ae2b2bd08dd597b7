package com.intellij.lang.javascript.index.flags;

import org.jetbrains.annotations.NotNull;

/**
 * Packs the fields of a flags structure of at most 8 bits into one byte and reads them back.
 */
public final class ByteFlagsSerializer {
  public static final ByteFlagsSerializer INSTANCE = new ByteFlagsSerializer();

  private ByteFlagsSerializer() {
  }

  public <T> byte writeValue(@NotNull FlagsStructure structure, @NotNull FlagsStructureElement<T> element, T value, byte flags) {
    assert structure.getSize() <= Byte.SIZE : "flags do not fit a byte: " + structure.getSize();
    return (byte)structure.writeFlag(element, value, flags & 0xFF);
  }

  public <T> T readValue(@NotNull FlagsStructure structure, @NotNull FlagsStructureElement<T> element, byte flags) {
    return structure.readFlag(element, flags & 0xFF);
  }
}
