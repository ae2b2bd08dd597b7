// Stand-in for the host: makes empty database models.
package com.intellij.database.model;

import com.intellij.database.Dbms;
import com.intellij.database.model.basic.BasicModModel;
import org.jetbrains.annotations.NotNull;

public class ModelFactory {
  public ModelFactory(@NotNull MemoryTextStorage storage) {
  }

  public ModelFactory(@NotNull BlackHoleTextStorage storage) {
  }

  /** An empty model of the class, made with its no-argument constructor. */
  public @NotNull <M extends BasicModModel> M createModel(@NotNull Dbms dbms, @NotNull Class<M> modelClass) {
    try {
      return modelClass.getDeclaredConstructor().newInstance();
    }
    catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot create " + modelClass.getName(), e);
    }
  }

  /** An empty in-memory model: its root is a plain modifiable root, and changes run on it at once. */
  public @NotNull BasicModModel createModel(@NotNull Dbms dbms) {
    com.intellij.database.model.basic.BasicModRoot root = new com.intellij.database.model.basic.BasicModRoot() {
      @Override
      public com.intellij.database.model.basic.BasicModel getModel() { return null; }

      @Override
      public @NotNull ObjectKind getKind() { return ObjectKind.ROOT; }

      @Override
      public @NotNull String getName() { return ""; }

      @Override
      public com.intellij.database.model.basic.BasicElement getParent() { return null; }
    };
    return new BasicModModel() {
      @Override
      public @NotNull Dbms getDbms() {
        return dbms;
      }

      @Override
      public @NotNull MetaModel getMetaModel() {
        return new MetaModel(dbms);
      }

      @Override
      public <R extends com.intellij.database.model.basic.BasicModRoot> void modify(@NotNull Class<R> rootClass,
                                                                                   @NotNull java.util.function.Consumer<? super R> change) {
        change.accept(rootClass.isInstance(root) ? rootClass.cast(root) : null);
      }
    };
  }
}
