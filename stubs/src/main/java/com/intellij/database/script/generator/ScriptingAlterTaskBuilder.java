// Stand-in for the host: builds a script request that turns one model into another.
package com.intellij.database.script.generator;

import com.intellij.database.model.ElementDelta;
import com.intellij.database.model.basic.BasicModModel;
import com.intellij.database.model.basic.BasicModel;
import com.intellij.database.model.basic.BasicNamespace;
import com.intellij.database.util.Version;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public final class ScriptingAlterTaskBuilder {
  private final BasicModel myFrom;
  private final BasicModModel myTo;
  private List<ElementDelta<?>> myCorrespondence = new ArrayList<>();
  private BasicNamespace myCurrentNamespace;
  private ScriptingOptions myOptions = DefaultScriptingOptions.INSTANCE;
  private Version myVersion;

  public ScriptingAlterTaskBuilder(@NotNull BasicModel from, @NotNull BasicModModel to) {
    myFrom = from;
    myTo = to;
    myVersion = from.getRoot().getServerVersion();
  }

  /** The model the task starts from. */
  public @NotNull BasicModel getModel() {
    return myFrom;
  }

  public @NotNull List<ElementDelta<?>> getCorrespondence() {
    return myCorrespondence;
  }

  public void setCorrespondence(@NotNull List<ElementDelta<?>> correspondence) {
    myCorrespondence = correspondence;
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

  public @NotNull ScriptingAlterTask build() {
    return new ScriptingAlterTask(myFrom, myTo, new ArrayList<>(myCorrespondence), myCurrentNamespace, myOptions, myVersion);
  }
}
