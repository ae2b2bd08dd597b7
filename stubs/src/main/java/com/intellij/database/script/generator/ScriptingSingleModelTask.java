// Stand-in for the host: a script request over objects of one model.
package com.intellij.database.script.generator;

import com.intellij.database.model.basic.BasicElement;
import com.intellij.database.model.basic.BasicModel;
import com.intellij.database.model.basic.BasicNamespace;
import com.intellij.database.util.Version;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public final class ScriptingSingleModelTask implements ScriptingTask {
  public final @NotNull BasicModel model;
  public final @NotNull ScriptCategory category;
  public final @NotNull List<BasicElement> elements;
  public final @Nullable BasicNamespace currentNamespace;
  public final @NotNull ScriptingOptions options;
  public final @Nullable Version version;

  public ScriptingSingleModelTask(@NotNull BasicModel model, @NotNull ScriptCategory category, @NotNull List<BasicElement> elements,
                                  @Nullable BasicNamespace currentNamespace, @NotNull ScriptingOptions options,
                                  @Nullable Version version) {
    this.model = model;
    this.category = category;
    this.elements = elements;
    this.currentNamespace = currentNamespace;
    this.options = options;
    this.version = version;
  }
}
