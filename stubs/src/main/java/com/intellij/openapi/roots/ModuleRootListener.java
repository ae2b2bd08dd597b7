// Stand-in for the host: told when the project's roots change (on the project roots topic).
package com.intellij.openapi.roots;

import org.jetbrains.annotations.NotNull;

public interface ModuleRootListener extends com.intellij.ProjectTopics.ModuleRootListener {
  com.intellij.util.messages.Topic<ModuleRootListener> TOPIC = new com.intellij.util.messages.Topic<>("project root changes", ModuleRootListener.class);

  default void rootsChanged(@NotNull ModuleRootEvent event) {
  }
}
