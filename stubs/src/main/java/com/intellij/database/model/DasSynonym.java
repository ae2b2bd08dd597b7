// Stand-in for the host: a synonym (alias of another object) in a database model.
package com.intellij.database.model;

import org.jetbrains.annotations.Nullable;

public interface DasSynonym extends DasObject {
  /** The object the synonym names, if known. */
  default @Nullable DasObject resolveTarget() {
    return null;
  }
}
