// Stand-in for the host: DBMS-specific helpers of a database model.
package com.intellij.database.model;


public interface ModelHelper {
  /** Adds the dialect's further pairs for the DDL preview; this host adds none. */
  default void ddlPreviewProcessCorrespondence(@org.jetbrains.annotations.NotNull java.util.Collection<ElementDelta<?>> correspondence,
                                               @org.jetbrains.annotations.NotNull ElementDelta<com.intellij.database.model.basic.BasicElement> delta) {
  }
}
