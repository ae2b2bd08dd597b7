// Stand-in for the host: a parenthesized list of references (SQL language engine).
package com.intellij.sql.psi;

public interface SqlReferenceList extends SqlElement {
}
