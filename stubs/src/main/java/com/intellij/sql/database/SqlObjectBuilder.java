// Stand-in for the host: the SQL engine's per-DBMS builder of model objects from SQL definitions; this host's builder builds nothing.
package com.intellij.sql.database;

import com.intellij.database.Dbms;
import com.intellij.database.model.DasObject;
import com.intellij.database.model.basic.BasicModElement;
import com.intellij.sql.psi.SqlElement;
import org.jetbrains.annotations.NotNull;

public class SqlObjectBuilder {
  public static final Extension EXTENSION = new Extension();

  /** Finds the builder of a DBMS. */
  public static final class Extension {
    private static final SqlObjectBuilder DEFAULT = new SqlObjectBuilder();

    public @NotNull SqlObjectBuilder forDbms(@NotNull Dbms dbms) {
      return DEFAULT;
    }
  }

  /** Copies the definition's properties into the model element. */
  public void build(@NotNull BasicModElement target, @NotNull DasObject definition) {
  }

  /** Applies an ALTER/COMMENT statement or a comment expression to the model element. */
  public void build(@NotNull com.intellij.database.model.basic.BasicElement target, @NotNull SqlElement element) {
  }

  /** Completes the element once all its definitions are applied. */
  public void finalize(@NotNull BasicModElement element) {
  }
}
