// Stand-in for the host: a primary or unique key of a modifiable database model.
package com.intellij.database.model.basic;

public interface BasicModKey extends BasicKey, BasicModColumniation {
  default void setPrimary(boolean primary) {
  }
}
