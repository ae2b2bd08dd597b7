// Stand-in for the host: an object of a database model, with its name, kind and parent.
package com.intellij.database.model.basic;

import com.intellij.database.model.ObjectKind;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface BasicElement {
  @Nullable
  BasicModel getModel();

  @NotNull
  ObjectKind getKind();

  @NotNull
  String getName();

  @Nullable
  BasicElement getParent();
}
