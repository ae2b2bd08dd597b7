// Stand-in for the host: the SQL code-style settings (SQL language engine).
package com.intellij.sql.formatter.settings;

public class SqlCodeStyleSettings {
  /** How identifiers are quoted; 0 means always. */
  public int QUOTE_IDENTIFIER;
}
