// Stand-in for the host: a database model (the objects of one data source).
package com.intellij.database.model.basic;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.dekaf.Rdbms;

public interface BasicModel extends com.intellij.database.model.DasModel {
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

  /**
   * Walks the model's elements, parents before children, from the root (given out only when asked); another root
   * may be set on the walk.
   */
  @NotNull
  default com.intellij.util.containers.JBTreeTraverser<BasicElement> traverser(boolean includeRoot) {
    BasicRoot root = getRoot();
    com.intellij.util.containers.JBTreeTraverser<BasicElement> t =
      com.intellij.util.containers.JBTreeTraverser.<BasicElement>from(e -> e.getChildren());
    return includeRoot || root == null ? t.withRoot(root) : t.withRoots(root.getChildren());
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
