// Stand-in for the host: finds the script generator for a model; this one makes empty scripts.
package com.intellij.database.script.generator;

import com.intellij.database.model.basic.BasicElement;
import com.intellij.database.model.basic.BasicModel;
import org.jetbrains.annotations.NotNull;

public final class ScriptGenerators {
  public static final ScriptGenerators INSTANCE = new ScriptGenerators();

  private static final ScriptGenerator NONE = new ScriptGenerator() {
    @Override
    public @NotNull ScriptingCapabilities capabilities(@NotNull BasicElement element) {
      return ScriptingCapabilities.NONE;
    }

    @Override
    public @NotNull ScriptingResult makeScript(@NotNull ScriptingTask task) {
      return new ScriptingResult("");
    }
  };

  private ScriptGenerators() {
  }

  public @NotNull ScriptGenerator forDbms(@NotNull com.intellij.database.Dbms dbms) {
    return NONE;
  }

  public @NotNull ScriptGenerator byModel(@NotNull BasicModel model) {
    return NONE;
  }
}
