// Stand-in for the host: a database or schema of a database model.
package com.intellij.database.model.basic;

public interface BasicNamespace extends BasicElement, com.intellij.database.model.DasNamespace {

  /** Plain names stored in lower case, quoted names as written. */
  com.intellij.database.util.Casing LOWER_CASING = com.intellij.database.util.Casing.create(com.intellij.database.util.Case.LOWER, com.intellij.database.util.Case.EXACT);

  /** Whether this is the current database/schema of its data source. */
  default boolean isCurrent() {
    return false;
  }
}
