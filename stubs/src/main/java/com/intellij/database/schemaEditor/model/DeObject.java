// Stand-in for the host: an object of the schema editor model.
package com.intellij.database.schemaEditor.model;

import com.intellij.database.model.DasObject;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public abstract class DeObject implements DasObject {
  /** Whether the object is written out only as a light (partial) export. */
  public boolean lightExported;

  private final List<DeObject> myChildren = new ArrayList<>();
  private DeObject myParent;
  private Object myEditedObject;

  public @Nullable DeObject getParent() {
    return myParent;
  }

  public @NotNull List<DeObject> getChildren() {
    return myChildren;
  }

  /** Adds the child and makes this object its parent. */
  public <T extends DeObject> @NotNull T addChild(@NotNull T child) {
    myChildren.add(child);
    ((DeObject)child).myParent = this;
    return child;
  }

  /** The object this one is an edited copy of, or null for a new object. */
  public @Nullable Object getEditedObject() {
    return myEditedObject;
  }

  @Override
  public @Nullable DasObject getDasParent() {
    return myParent;
  }
}
