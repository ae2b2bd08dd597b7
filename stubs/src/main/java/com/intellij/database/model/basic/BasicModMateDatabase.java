// Stand-in for the host: a database of a modifiable model that can be shown and marked current.
package com.intellij.database.model.basic;

public interface BasicModMateDatabase extends BasicModDatabase {
  /** Whether the database is shown (and introspected); this stand-in's databases are not. */
  default boolean isVisible() {
    return false;
  }

  default void setVisible(boolean visible) {
  }

  default void setCurrent(boolean current) {
  }
}
