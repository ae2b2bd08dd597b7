// Stand-in for the host: the database plug-in's dialect of one DBMS.
package com.intellij.database.dialects;

import com.intellij.database.Dbms;
import org.jetbrains.annotations.NotNull;

public interface DatabaseDialect {
  @NotNull Dbms getDbms();
}
