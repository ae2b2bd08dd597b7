// Stand-in for the host: a database of a modifiable database model.
package com.intellij.database.model.basic;

import com.intellij.database.model.ObjectKind;
import com.intellij.database.model.families.ModFamily;
import org.jetbrains.annotations.NotNull;

public interface BasicModDatabase extends BasicDatabase, BasicModNamespace {
  /** The family of the database's schemas. */
  @SuppressWarnings("unchecked")
  default @NotNull ModFamily<? extends BasicModSchema> getSchemas() {
    return (ModFamily<? extends BasicModSchema>)familyOf(ObjectKind.SCHEMA);
  }
}
