// Stand-in for the host: SQL PSI: an identifier.
package com.intellij.sql.psi;


public interface SqlIdentifier extends SqlElement {

  @org.jetbrains.annotations.NotNull String getName();
}
