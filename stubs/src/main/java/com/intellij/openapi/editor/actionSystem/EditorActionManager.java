// Stand-in for the host: the registry of editor action handlers.
package com.intellij.openapi.editor.actionSystem;

import org.jetbrains.annotations.NotNull;

import java.util.HashMap;
import java.util.Map;

public class EditorActionManager {
  private static final EditorActionManager ourInstance = new EditorActionManager();
  private final Map<String, EditorActionHandler> myHandlers = new HashMap<>();

  public static EditorActionManager getInstance() {
    return ourInstance;
  }

  /**
   * Null until set, as the map starts empty; IntelliJ's built-in actions already have handlers.
   */
  public EditorActionHandler getActionHandler(@NotNull String actionId) {
    return myHandlers.get(actionId);
  }

  public EditorActionHandler setActionHandler(@NotNull String actionId, @NotNull EditorActionHandler handler) {
    return myHandlers.put(actionId, handler);
  }
}
