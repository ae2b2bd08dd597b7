// Stand-in for the host: the $FileDir$ macro of tool and watcher settings.
package com.intellij.ide.macro;

import org.jetbrains.annotations.NotNull;

public class FileDirMacro extends Macro {
  @Override
  public @NotNull String getName() {
    return "FileDir";
  }
}
