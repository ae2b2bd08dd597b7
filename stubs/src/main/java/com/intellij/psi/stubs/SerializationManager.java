// Stand-in for the host: writes and reads stub trees; only its string interning is called.
package com.intellij.psi.stubs;

import org.jetbrains.annotations.NotNull;

public class SerializationManager {
  private static final SerializationManager ourInstance = new SerializationManager();

  public static @NotNull SerializationManager getInstance() {
    return ourInstance;
  }

  public String internString(String string) {
    return string == null ? null : string.intern();
  }
}
