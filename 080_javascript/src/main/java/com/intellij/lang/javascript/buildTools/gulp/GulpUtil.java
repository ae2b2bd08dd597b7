package com.intellij.lang.javascript.buildTools.gulp;

import com.intellij.lang.javascript.buildTools.base.JsbtUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

public final class GulpUtil {
  private GulpUtil() {
  }

  /** The gulpfile's path as the tool window and error consoles show it. */
  @NotNull
  public static String getRelativePath(@NotNull Project project, @NotNull VirtualFile gulpfile) {
    return JsbtUtil.getRelativePath(project, gulpfile);
  }
}
