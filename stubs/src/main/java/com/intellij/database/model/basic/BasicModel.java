// Stand-in for the host: a database model (the objects of one data source).
package com.intellij.database.model.basic;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.dekaf.Rdbms;

public interface BasicModel {
  @NotNull
  Rdbms getRdbms();

  /** The root of the model's objects; a model that holds none answers an empty root. */
  @NotNull
  default BasicRoot getRoot() {
    BasicModel model = this;
    return new BasicRoot() {
      @Override
      public BasicModel getModel() {
        return model;
      }

      @Override
      public @NotNull com.intellij.database.model.ObjectKind getKind() {
        return com.intellij.database.model.ObjectKind.ROOT;
      }

      @Override
      public @NotNull String getName() {
        return "";
      }

      @Override
      public BasicElement getParent() {
        return null;
      }
    };
  }

  /** Every element of the model, parents before children (the root included when asked). */
  @NotNull
  default Iterable<? extends BasicElement> traverser(boolean includeRoot) {
    java.util.List<BasicElement> all = new java.util.ArrayList<>();
    java.util.ArrayDeque<BasicElement> queue = new java.util.ArrayDeque<>();
    BasicRoot root = getRoot();
    queue.add(root);
    while (!queue.isEmpty()) {
      BasicElement e = queue.poll();
      if (includeRoot || e != root) all.add(e);
      queue.addAll(e.getChildren());
    }
    return all;
  }

  /** The description of the model's DBMS. */
  @NotNull
  default com.intellij.database.model.MetaModel getMetaModel() {
    return new com.intellij.database.model.MetaModel(com.intellij.database.Dbms.UNKNOWN);
  }

  /** The model's DBMS. */
  @NotNull
  default com.intellij.database.Dbms getDbms() {
    return com.intellij.database.Dbms.fromString(getRdbms().code);
  }
}
