// Stand-in for the host: a generated script.
package com.intellij.database.script.generator;

import org.jetbrains.annotations.NotNull;

public class ScriptingResult {
  private final String myScript;

  public ScriptingResult(@NotNull String script) {
    myScript = script;
  }

  public @NotNull String getScript() {
    return myScript;
  }
}
