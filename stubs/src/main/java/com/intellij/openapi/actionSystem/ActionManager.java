// Stand-in for the host: finds actions by the ids the plug-in descriptor gives them.
package com.intellij.openapi.actionSystem;

import com.intellij.ide.plugins.PluginDescriptorRegistry;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ActionManager {
  private static final ActionManager ourInstance = new ActionManager();
  private final Map<String, AnAction> myActions = new ConcurrentHashMap<>();

  public static @NotNull ActionManager getInstance() {
    return ourInstance;
  }

  public @Nullable AnAction getAction(@NotNull String id) {
    AnAction registered = myActions.get(id);
    if (registered != null) return registered;
    PluginDescriptorRegistry.Registration registration = PluginDescriptorRegistry.getInstance().findAction(id);
    if (registration == null) return null;
    return myActions.computeIfAbsent(id, k -> (AnAction)PluginDescriptorRegistry.instantiate(
      PluginDescriptorRegistry.loadClass(registration.getClassName()), null));
  }

  public void registerAction(@NotNull String id, @NotNull AnAction action) {
    myActions.put(id, action);
  }

  private final java.util.List<com.intellij.openapi.actionSystem.ex.AnActionListener> myListeners = new java.util.concurrent.CopyOnWriteArrayList<>();

  public void addAnActionListener(@NotNull com.intellij.openapi.actionSystem.ex.AnActionListener listener) {
    myListeners.add(listener);
  }

  public void removeAnActionListener(@NotNull com.intellij.openapi.actionSystem.ex.AnActionListener listener) {
    myListeners.remove(listener);
  }

  /** A popup menu of the group's actions (an empty menu here). */
  public @NotNull ActionToolbar createActionToolbar(@NotNull String place, @NotNull ActionGroup group, boolean horizontal) {
    // The toolbar is an empty panel; the real ActionManager builds a toolbar that shows the
    // group's actions.
    javax.swing.JPanel component = new javax.swing.JPanel();
    return () -> component;
  }

  public @NotNull ActionPopupMenu createActionPopupMenu(@NotNull String place, @Nullable ActionGroup group) {
    // The menu is empty; the real one holds the group's actions.
    javax.swing.JPopupMenu menu = new javax.swing.JPopupMenu();
    return () -> menu;
  }
}
