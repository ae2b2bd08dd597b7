// Stand-in for the host: a modifiable database model.
package com.intellij.database.model.basic;

import org.jetbrains.annotations.NotNull;

import java.util.function.Consumer;

public interface BasicModModel extends BasicModel {
  /** The vendor of the model; this stand-in's models name none. */
  @Override
  default @NotNull org.jetbrains.dekaf.Rdbms getRdbms() {
    return org.jetbrains.dekaf.Rdbms.of(getDbms().toString());
  }

  /** Runs the change on the model's root; this stand-in's models hold no root. */
  default <R extends BasicModRoot> void modify(@NotNull Class<R> rootClass, @NotNull Consumer<? super R> change) {
  }

  /** The root of the model's objects; this stand-in's models hold none. */
  @Override
  default @org.jetbrains.annotations.Nullable BasicModRoot getRoot() {
    return null;
  }

  /** Where the model keeps its objects' source texts. */
  default @org.jetbrains.annotations.Nullable Object getTextStorage() {
    return null;
  }

  default void setTextStorage(@org.jetbrains.annotations.Nullable Object storage) {
  }

  /** The DBMS of the model; this stand-in's models name none. */
  default @org.jetbrains.annotations.NotNull com.intellij.database.Dbms getDbms() {
    return com.intellij.database.Dbms.UNKNOWN;
  }

  /** Runs the change while the model takes object source texts. */
  default void writeSources(@NotNull Runnable change) {
    change.run();
  }

  /** Walks the model's objects; this stand-in's models hold none. */
  default @org.jetbrains.annotations.NotNull com.intellij.database.util.DasUtil.DasTraverser traverser() {
    return com.intellij.database.util.DasUtil.dasTraverser().withRoot(getRoot());
  }
}
