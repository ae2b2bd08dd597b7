package com.intellij.lang.aspectj.build.config;

import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.IOException;
import java.util.jar.JarFile;

/**
 * What the build process needs of ajc: a usable compiler jar.
 */
public class AjBuildProcessParametersProvider {
  private static final String AJC_MAIN_CLASS_FILE = "org/aspectj/tools/ajc/Main.class";

  /** Whether the path names a jar that holds the ajc compiler. */
  public static boolean checkCompilerJar(@Nullable String path) {
    if (path == null || !new File(path).isFile()) return false;
    try (JarFile jar = new JarFile(path)) {
      return jar.getEntry(AJC_MAIN_CLASS_FILE) != null;
    }
    catch (IOException e) {
      return false;
    }
  }
}
