// Stand-in for the host: the registry of external resources (schemas, DTDs) and its change count.
package com.intellij.javaee;

import org.jetbrains.annotations.NotNull;

public class ExternalResourceManager {
  private static final ExternalResourceManager INSTANCE = new ExternalResourceManager();
  private long myModificationCount;

  public static @NotNull ExternalResourceManager getInstance() {
    return INSTANCE;
  }

  public synchronized void incModificationCount() {
    myModificationCount++;
  }

  public synchronized long getModificationCount() {
    return myModificationCount;
  }
}
