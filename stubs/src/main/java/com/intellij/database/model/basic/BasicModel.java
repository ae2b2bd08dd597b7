// Stand-in for the host: a database model (the objects of one data source).
package com.intellij.database.model.basic;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.dekaf.Rdbms;

public interface BasicModel {
  @NotNull
  Rdbms getRdbms();
}
