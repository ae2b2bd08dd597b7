// Stand-in for the host: a script request that turns one model into another.
package com.intellij.database.script.generator;

import com.intellij.database.model.ElementDelta;
import com.intellij.database.model.basic.BasicModModel;
import com.intellij.database.model.basic.BasicModel;
import com.intellij.database.model.basic.BasicNamespace;
import com.intellij.database.util.Version;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public final class ScriptingAlterTask implements ScriptingTask {
  public final @NotNull BasicModel from;
  public final @NotNull BasicModModel to;
  public final @NotNull List<ElementDelta<?>> correspondence;
  public final @Nullable BasicNamespace currentNamespace;
  public final @NotNull ScriptingOptions options;
  public final @Nullable Version version;

  public ScriptingAlterTask(@NotNull BasicModel from, @NotNull BasicModModel to, @NotNull List<ElementDelta<?>> correspondence,
                            @Nullable BasicNamespace currentNamespace, @NotNull ScriptingOptions options, @Nullable Version version) {
    this.from = from;
    this.to = to;
    this.correspondence = correspondence;
    this.currentNamespace = currentNamespace;
    this.options = options;
    this.version = version;
  }

  public @NotNull List<ElementDelta<?>> getCorrespondence() {
    return correspondence;
  }
}
