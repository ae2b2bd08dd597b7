// Stand-in for the host: a generated script.
package com.intellij.database.script.generator;

import com.intellij.database.script.CompositeText;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public class ScriptingResult {
  private final CompositeText myScript;

  public ScriptingResult(@NotNull String script) {
    this(() -> List.of(new CompositeText.Fragment(script, CompositeText.Kind.CODE, null)));
  }

  public ScriptingResult(@NotNull CompositeText script) {
    myScript = script;
  }

  public @NotNull CompositeText getScript() {
    return myScript;
  }
}
