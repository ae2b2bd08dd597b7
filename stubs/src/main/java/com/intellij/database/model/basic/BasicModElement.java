// Stand-in for the host: an object of a modifiable database model.
package com.intellij.database.model.basic;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.database.model.ObjectKind;
import com.intellij.database.model.families.ModFamily;

public interface BasicModElement extends BasicElement {
  @Override
  default @Nullable ModFamily<? extends BasicElement> familyOf(@NotNull ObjectKind kind) {
    return null;
  }

  /** The families of children the element has; this stand-in's elements have none. */
  default @NotNull java.util.List<ModFamily<?>> getFamilies() {
    return java.util.Collections.emptyList();
  }

  default @NotNull java.util.List<ObjectKind> getFamilyKinds() {
    return java.util.Collections.emptyList();
  }
}
