// Stand-in for the host: finds the AspectJ runtime among a module's libraries; no libraries are configured here.
package com.intellij.lang.aspectj.util;

import com.intellij.openapi.module.Module;
import org.jetbrains.annotations.Nullable;

public final class LibraryUtil {
  private LibraryUtil() {
  }

  public static boolean hasAjRunTime(@Nullable Module module) {
    return false;
  }
}
