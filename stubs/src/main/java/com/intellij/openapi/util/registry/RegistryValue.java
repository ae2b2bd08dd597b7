// Stand-in for the host: one registry setting.
package com.intellij.openapi.util.registry;

import org.jetbrains.annotations.NotNull;

public class RegistryValue {
  private final String myKey;
  private String myValue;

  public RegistryValue(@NotNull String key) {
    myKey = key;
  }

  public boolean asBoolean() {
    return Boolean.parseBoolean(myValue);
  }

  public void setValue(boolean value) {
    myValue = Boolean.toString(value);
  }
}
