// Stand-in for the host: an open project, owner of project-level services.
package com.intellij.openapi.project;

import com.intellij.openapi.components.ComponentManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Project extends ComponentManager {
  default @NotNull String getName() {
    return "project";
  }

  default @Nullable String getBasePath() {
    return null;
  }

  default boolean isDefault() {
    return false;
  }

  /** Writes the project's settings (nothing to write here). */
  default void save() {
  }

  default boolean isOpen() {
    return true;
  }

  @Override
  default @NotNull com.intellij.util.messages.MessageBus getMessageBus() {
    return com.intellij.util.messages.MessageBus.forOwner(this, "projectListeners");
  }

  default boolean isInitialized() {
    return true;
  }

  /** The directory of the base path on disk, when there is one. */
  default @Nullable com.intellij.openapi.vfs.VirtualFile getBaseDir() {
    String basePath = getBasePath();
    return basePath == null ? null : com.intellij.openapi.vfs.LocalFileSystem.getInstance().findFileByPath(basePath);
  }

  /** A hash of the project's location, unique among projects. */
  default @NotNull String getLocationHash() {
    return Integer.toHexString(String.valueOf(getBasePath()).hashCode());
  }
}
