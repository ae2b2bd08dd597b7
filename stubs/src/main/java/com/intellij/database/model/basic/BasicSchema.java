// Stand-in for the host: a schema of a database model.
package com.intellij.database.model.basic;

import org.jetbrains.annotations.NotNull;

public interface BasicSchema extends BasicElement {
  @NotNull
  default String getNaturalName() {
    return getName();
  }
}
