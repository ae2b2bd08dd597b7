// Stand-in for the host: builds a metamodel from another with extra parent-child kinds.
package com.intellij.database.model.meta;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.database.model.MetaModel;
import com.intellij.database.model.ObjectKind;

public final class MetaModelImpl {
  public static @NotNull Builder builder(@NotNull MetaModel base) {
    return new Builder(base);
  }

  public static final class Builder {
    private final MetaModel myBase;

    private Builder(@NotNull MetaModel base) {
      myBase = base;
    }

    /** Adds a child kind under a parent kind; this host's metamodels keep no kind tree. */
    public @NotNull Builder put(@NotNull ObjectKind parent, @NotNull ObjectKind child) {
      return this;
    }

    public @NotNull MetaModel build() {
      return new MetaModel(myBase.dbms);
    }
  }
}
