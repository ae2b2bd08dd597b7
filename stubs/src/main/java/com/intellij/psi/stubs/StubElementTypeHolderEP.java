// Stand-in for the host: the registration of a class that holds stub element types, loaded so that its types exist.
package com.intellij.psi.stubs;

import com.intellij.openapi.extensions.ExtensionPointName;

public class StubElementTypeHolderEP {
  public static final ExtensionPointName<StubElementTypeHolderEP> EP_NAME = ExtensionPointName.create("com.intellij.stubElementTypeHolder");

  /** The name of the holder class. */
  public String holderClass;

  /** Loads the holder class, which creates the element types it declares. */
  public void initialize() {
    if (holderClass == null) return;
    try {
      Class.forName(holderClass, true, getClass().getClassLoader());
    }
    catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }
}
