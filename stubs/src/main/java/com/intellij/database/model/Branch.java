// Stand-in for the host: a model object seen with its kind and the schema it lies in.
package com.intellij.database.model;

import com.intellij.database.model.basic.BasicElement;
import com.intellij.database.model.basic.BasicSchema;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Branch {
  private final BasicElement myTarget;
  private final BasicSchema mySchema;

  public Branch(@NotNull BasicElement target, @Nullable BasicSchema schema) {
    myTarget = target;
    mySchema = schema;
  }

  @NotNull
  public BasicElement getTarget() {
    return myTarget;
  }

  @NotNull
  public ObjectKind getKind() {
    return myTarget.getKind();
  }

  @Nullable
  public BasicSchema getSchema() {
    return mySchema;
  }
}
