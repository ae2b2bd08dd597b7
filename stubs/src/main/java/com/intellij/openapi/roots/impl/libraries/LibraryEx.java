// Stand-in for the host: a library with a kind (null for a plain Java library).
package com.intellij.openapi.roots.impl.libraries;

import com.intellij.openapi.roots.libraries.Library;
import org.jetbrains.annotations.Nullable;

public interface LibraryEx extends Library {
  default @Nullable Object getKind() {
    return null;
  }

  /** Changes to a library that also carry its kind's properties. */
  interface ModifiableModelEx extends ModifiableModel {
    @Nullable Object getProperties();

    void setProperties(@Nullable Object properties);
  }
}
