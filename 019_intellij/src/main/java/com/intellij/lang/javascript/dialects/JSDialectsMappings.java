package com.intellij.lang.javascript.dialects;

import com.intellij.lang.PerFileMappings;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * The project's JavaScript language levels set per directory (edited on JSDialectMappingsConfigurable).
 */
public class JSDialectsMappings implements PerFileMappings<JSLanguageLevel> {
  private final Map<VirtualFile, JSLanguageLevel> myMappings = new HashMap<>();

  public static JSDialectsMappings getInstance(@NotNull Project project) {
    return project.getService(JSDialectsMappings.class);
  }

  /**
   * Sets the level of a file or directory; a null level removes its mapping.
   */
  @Override
  public synchronized void setMapping(@Nullable VirtualFile file, @Nullable JSLanguageLevel value) {
    if (value == null) {
      myMappings.remove(file);
    }
    else {
      myMappings.put(file, value);
    }
  }
}
