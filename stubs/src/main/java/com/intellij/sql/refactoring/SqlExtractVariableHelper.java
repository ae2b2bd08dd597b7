// Stand-in for the host: a dialect's helper for the extract-variable refactoring (SQL language engine).
package com.intellij.sql.refactoring;

public class SqlExtractVariableHelper {
}
