// Stand-in for the host: the $FileNameWithoutExtension$ macro of tool and watcher settings.
package com.intellij.ide.macro;

import org.jetbrains.annotations.NotNull;

public class FileNameWithoutExtension extends Macro {
  @Override
  public @NotNull String getName() {
    return "FileNameWithoutExtension";
  }
}
