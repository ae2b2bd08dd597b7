// Stand-in for the host: the Ruby plug-in's file kind checks.
package org.jetbrains.plugins.ruby.utils;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public final class RubyVirtualFileScanner {
  /** Whether the file is a Ruby source file (by its .rb extension here). */
  public static boolean isRubyFile(@NotNull VirtualFile file) {
    return "rb".equals(file.getExtension());
  }
}
