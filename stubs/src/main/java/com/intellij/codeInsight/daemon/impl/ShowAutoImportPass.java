// Stand-in for the host: the pass that offers auto-imports; here only its hint message.
package com.intellij.codeInsight.daemon.impl;

import org.jetbrains.annotations.NotNull;

public final class ShowAutoImportPass {
  private ShowAutoImportPass() {
  }

  public static @NotNull String getMessage(boolean multiple, @NotNull String name) {
    return (multiple ? name + "? (multiple choices...)" : name + "?") + " Alt+Enter";
  }
}
