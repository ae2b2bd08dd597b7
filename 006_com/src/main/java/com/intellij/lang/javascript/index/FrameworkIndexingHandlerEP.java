package com.intellij.lang.javascript.index;

import org.jetbrains.annotations.NotNull;

/**
 * The registration of a framework indexing handler: its class and the version of what it indexes.
 */
public class FrameworkIndexingHandlerEP {
  /** The name of the handler class. */
  public String implementationClass;

  /** The version of what the handler indexes, as a decimal number; none means 1. */
  public String version;

  private volatile FrameworkIndexingHandler myHandler;

  /** The handler, made once from its class. */
  @NotNull
  public FrameworkIndexingHandler getHandler() {
    FrameworkIndexingHandler handler = myHandler;
    if (handler == null) {
      try {
        handler = (FrameworkIndexingHandler)Class.forName(implementationClass, true, getClass().getClassLoader())
          .getDeclaredConstructor().newInstance();
      }
      catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
      myHandler = handler;
    }
    return handler;
  }

  public int getVersion() {
    return version != null ? Integer.parseInt(version) : 1;
  }
}
