/*
 * Adapts the shared build-tool file manager to gulp: the base gets the gulp service, and the
 * cached structure is narrowed to the gulp type.
 */
package com.intellij.lang.javascript.buildTools.gulp;

import com.intellij.lang.javascript.buildTools.base.JsbtFileManager;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The gulpfiles of a project with the task structure last listed for each.
 */
public class GulpfileManager extends JsbtFileManager {
  public GulpfileManager(@NotNull Project project) {
    super(project, GulpService.getInstance());
  }

  @NotNull
  public static GulpfileManager getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, GulpfileManager.class);
  }

  @Nullable
  @Override
  public GulpfileStructure getCachedStructure(@NotNull VirtualFile gulpfile) {
    // The cast assumes the base cached a GulpfileStructure for this file; null passes through
    // unchanged.
    return (GulpfileStructure)super.getCachedStructure(gulpfile);
  }
}
