// Stand-in for the host: builds a script request over objects of one model.
package com.intellij.database.script.generator;

import com.intellij.database.model.basic.BasicElement;
import com.intellij.database.model.basic.BasicModel;
import com.intellij.database.model.basic.BasicNamespace;
import com.intellij.database.util.Version;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public final class ScriptingSingleModelTaskBuilder {
  private final BasicModel myModel;
  private final ScriptCategory myCategory;
  private final List<BasicElement> myElements = new ArrayList<>();
  private BasicNamespace myCurrentNamespace;
  private ScriptingOptions myOptions = DefaultScriptingOptions.INSTANCE;
  private Version myVersion;

  public ScriptingSingleModelTaskBuilder(@NotNull BasicModel model, @NotNull ScriptCategory category) {
    myModel = model;
    myCategory = category;
    com.intellij.database.model.basic.BasicRoot root = model.getRoot();
    myVersion = root == null ? null : root.getServerVersion();
  }

  public @NotNull List<BasicElement> getElements() {
    return myElements;
  }

  public void setCurrentNamespace(@Nullable BasicNamespace namespace) {
    myCurrentNamespace = namespace;
  }

  public void setOptions(@NotNull ScriptingOptions options) {
    myOptions = options;
  }

  public void setVersion(@NotNull Version version) {
    myVersion = version;
  }

  public @NotNull ScriptingSingleModelTask build() {
    return new ScriptingSingleModelTask(myModel, myCategory, new ArrayList<>(myElements), myCurrentNamespace, myOptions, myVersion);
  }
}
