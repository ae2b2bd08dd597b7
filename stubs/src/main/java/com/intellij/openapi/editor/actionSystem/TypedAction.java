// Stand-in for the host: the typing action and its raw handler.
package com.intellij.openapi.editor.actionSystem;

import org.jetbrains.annotations.NotNull;

public class TypedAction {
  private static final TypedAction ourInstance = new TypedAction();
  private TypedActionHandler myRawHandler;

  public static TypedAction getInstance() {
    return ourInstance;
  }

  public TypedActionHandler getRawHandler() {
    // Null until set here; IntelliJ starts with a default handler.
    return myRawHandler;
  }

  public TypedActionHandler setupRawHandler(@NotNull TypedActionHandler handler) {
    TypedActionHandler old = myRawHandler;
    myRawHandler = handler;
    return old;
  }
}
