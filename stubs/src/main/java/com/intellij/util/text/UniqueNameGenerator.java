// Stand-in for the host: picks a name that a condition accepts.
package com.intellij.util.text;

import com.intellij.openapi.util.Condition;

public final class UniqueNameGenerator {
  private UniqueNameGenerator() {
  }

  public static String generateUniqueName(String defaultName, Condition<? super String> validator) {
    String name = defaultName;
    for (int i = 1; !validator.value(name); i++) {
      name = defaultName + i;
    }
    return name;
  }
}
