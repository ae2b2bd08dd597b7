// Stand-in for the host: copies a model element (with its parents) into another model, names and kinds only.
package com.intellij.database.view;

import com.intellij.database.model.DasObject;
import com.intellij.database.model.ObjectKind;
import com.intellij.database.model.basic.BasicElement;
import com.intellij.database.model.basic.BasicModModel;
import com.intellij.database.model.basic.BasicModNamedElement;
import com.intellij.database.model.basic.BasicModel;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ModelLightCopier {
  private ModelLightCopier() {
  }

  /**
   * The target is ignored: unlike the host, which adds the copies to that model, each call builds
   * a detached chain of copies, parents included, whose getModel gives null.
   */
  public static @NotNull BasicElement copy(@NotNull BasicModModel target, @NotNull DasObject element) {
    DasObject parent = element.getDasParent();
    return new Copy(element.getName(), element.getKind(), parent == null ? null : copy(target, parent));
  }

  private static final class Copy implements BasicModNamedElement {
    private String myName;
    private final ObjectKind myKind;
    private final BasicElement myParent;

    Copy(@NotNull String name, @NotNull ObjectKind kind, @Nullable BasicElement parent) {
      myName = name;
      myKind = kind;
      myParent = parent;
    }

    @Override
    public @Nullable BasicModel getModel() { return null; }

    @Override
    public @NotNull ObjectKind getKind() { return myKind; }

    @Override
    public @NotNull String getName() { return myName; }

    @Override
    public @Nullable BasicElement getParent() { return myParent; }

    @Override
    public void setName(@NotNull String name) { myName = name; }

    @Override
    public void setNameScripted(boolean scripted) { }

    @Override
    public void setNameQuoted(boolean quoted) { }
  }
}
