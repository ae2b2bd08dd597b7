// Stand-in for the host: a schema of a modifiable database model.
package com.intellij.database.model.basic;

public interface BasicModSchema extends BasicSchema, BasicModNamespace {
  /** Whether the schema is shown (and introspected); this stand-in's schemas are not. */
  default boolean isVisible() {
    return false;
  }

  default void setVisible(boolean visible) {
  }

  default void setCurrent(boolean current) {
  }
}
