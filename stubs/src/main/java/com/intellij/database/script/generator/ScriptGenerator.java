// Stand-in for the host: the script generator of one DBMS.
package com.intellij.database.script.generator;

import com.intellij.database.model.basic.BasicElement;
import org.jetbrains.annotations.NotNull;

public interface ScriptGenerator {
  @NotNull ScriptingCapabilities capabilities(@NotNull BasicElement element);

  @NotNull ScriptingResult makeScript(@NotNull ScriptingTask task);
}
