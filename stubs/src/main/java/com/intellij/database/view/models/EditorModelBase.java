// Stand-in for the host: the schema editor's model of one editing session.
package com.intellij.database.view.models;

import com.intellij.database.schemaEditor.model.DeModel;
import com.intellij.database.schemaEditor.model.DeObject;
import com.intellij.util.containers.JBIterable;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public class EditorModelBase {
  private final DeModel myModel;
  private final List<DeObject> myEditedObjects = new ArrayList<>();

  public EditorModelBase(@NotNull DeModel model) {
    myModel = model;
  }

  public @NotNull DeModel getModel() {
    return myModel;
  }

  public @NotNull JBIterable<DeObject> getEditedObjects() {
    return JBIterable.from(myEditedObjects);
  }
}
