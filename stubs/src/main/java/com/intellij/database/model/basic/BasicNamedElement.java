// Stand-in for the host: a model object with a name as the database spells it.
package com.intellij.database.model.basic;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface BasicNamedElement extends BasicElement {
  @Nullable
  default String getRealName() {
    return getName();
  }
}
