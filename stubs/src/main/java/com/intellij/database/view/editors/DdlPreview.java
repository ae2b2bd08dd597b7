// Stand-in for the host: the schema editor's DDL preview and the model walk it previews.
package com.intellij.database.view.editors;

import com.intellij.database.schemaEditor.model.DeModel;
import com.intellij.database.schemaEditor.model.DeObject;
import com.intellij.database.script.generator.ScriptingOptions;
import com.intellij.database.script.generator.ScriptingResult;
import com.intellij.database.script.generator.ScriptingTask;
import com.intellij.util.containers.JBIterable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DdlPreview {
  /** Walks the edited model and makes the preview script of it. */
  public abstract static class ModelTraverser {
    protected final DeModel model;

    protected ModelTraverser(@NotNull DeModel model) {
      this.model = model;
    }

    public abstract @NotNull ScriptingResult generate();

    public abstract void setOptions(@NotNull ScriptingOptions options);

    public abstract @Nullable ScriptingTask getTask();

    public abstract @NotNull JBIterable<ObjectAction> traverse();
  }

  /** What the script does with one object. */
  public static class ObjectAction {
    public enum Action { CREATE, ALTER, DROP }

    public final @NotNull Action action;
    public final @NotNull DeObject object;

    public ObjectAction(@NotNull Action action, @NotNull DeObject object) {
      this.action = action;
      this.object = object;
    }
  }
}
