// Stand-in for the host: a navigation target that goes nowhere.
package com.intellij.navigation;

import com.intellij.pom.Navigatable;

public final class EmptyNavigatable implements Navigatable {
  public static final Navigatable INSTANCE = new EmptyNavigatable();

  private EmptyNavigatable() {
  }
}
