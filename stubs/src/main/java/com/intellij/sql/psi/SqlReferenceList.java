// Stand-in for the host: a parenthesized list of references (SQL language engine).
package com.intellij.sql.psi;

public interface SqlReferenceList extends SqlElement {

  /** The references of the list, in order; this host's engine finds none. */
  default @org.jetbrains.annotations.NotNull java.util.List<SqlReferenceExpression> getReferenceList() {
    return java.util.List.of();
  }
}
