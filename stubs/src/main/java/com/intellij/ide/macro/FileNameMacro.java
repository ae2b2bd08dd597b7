// Stand-in for the host: the $FileName$ macro of tool and watcher settings.
package com.intellij.ide.macro;

import org.jetbrains.annotations.NotNull;

public class FileNameMacro extends Macro {
  @Override
  public @NotNull String getName() {
    return "FileName";
  }
}
