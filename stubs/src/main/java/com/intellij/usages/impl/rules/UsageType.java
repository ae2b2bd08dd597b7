// Stand-in for the host: a kind of usage, used to group found usages.
package com.intellij.usages.impl.rules;

import org.jetbrains.annotations.NotNull;

import java.util.function.Supplier;

public final class UsageType {
  private final Supplier<String> myName;

  public UsageType(@NotNull Supplier<String> name) {
    myName = name;
  }

  @Override
  public String toString() {
    return myName.get();
  }
}
