// Stand-in for the host: SQL PSI: an option of a SELECT clause.
package com.intellij.sql.psi;


public interface SqlSelectOption extends SqlElement {

  @org.jetbrains.annotations.NotNull String getOptionName();

  @org.jetbrains.annotations.Nullable SqlClause getClause();
}
