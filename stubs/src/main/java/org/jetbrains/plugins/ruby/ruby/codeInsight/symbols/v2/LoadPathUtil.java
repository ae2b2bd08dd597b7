// Stand-in for the host: the Ruby plug-in's load paths of a module; no explicit load paths are configured here.
package org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.v2;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;

public final class LoadPathUtil {
  private LoadPathUtil() {
  }

  public static void appendExplicitLoadPath(@NotNull Collection<VirtualFile> result, @Nullable Module module) {
  }
}
