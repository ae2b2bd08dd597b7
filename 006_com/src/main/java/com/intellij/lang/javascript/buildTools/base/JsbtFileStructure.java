package com.intellij.lang.javascript.buildTools.base;

import com.intellij.openapi.vfs.VirtualFile;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The tasks of one buildfile (a Gruntfile, a gulpfile or a package.json), as its build tool lists them.
 */
public abstract class JsbtFileStructure {
  private final VirtualFile myBuildfile;

  protected JsbtFileStructure(@NotNull VirtualFile buildfile) {
    myBuildfile = buildfile;
  }

  @NotNull
  public VirtualFile getBuildfile() {
    return myBuildfile;
  }

  @NotNull
  public abstract List<String> getTaskNames();
}
