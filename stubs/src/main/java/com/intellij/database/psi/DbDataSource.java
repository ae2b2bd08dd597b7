// Stand-in for the host: a data source of the database tool.
package com.intellij.database.psi;

public interface DbDataSource extends DbElement, com.intellij.database.model.DasDataSource {
  String getName();

  @Override
  @org.jetbrains.annotations.Nullable com.intellij.database.model.DasDataSource getDelegate();

  @Override
  default @org.jetbrains.annotations.NotNull String getUniqueId() {
    return getName();
  }

  @Override
  default @org.jetbrains.annotations.NotNull com.intellij.database.Dbms getDbms() {
    return com.intellij.database.Dbms.UNKNOWN;
  }

  default @org.jetbrains.annotations.Nullable javax.swing.Icon getIcon() {
    return null;
  }

  /** The element of this data source that shows the model object; none here. */
  default @org.jetbrains.annotations.Nullable DbElement findElement(@org.jetbrains.annotations.Nullable com.intellij.database.model.DasObject object) {
    return null;
  }
}
