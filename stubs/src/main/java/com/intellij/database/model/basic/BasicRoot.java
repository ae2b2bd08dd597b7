// Stand-in for the host: the root of a database model (server facts).
package com.intellij.database.model.basic;

import com.intellij.database.util.Version;
import org.jetbrains.annotations.Nullable;

public interface BasicRoot extends BasicElement {
  @Nullable
  default Version getServerVersion() {
    return null;
  }

  /** The database marked as current, if any. */
  @Nullable
  default BasicDatabase getCurrentDatabase() {
    for (BasicElement e : getChildren()) {
      if (e instanceof BasicDatabase && ((BasicDatabase)e).isCurrent()) return (BasicDatabase)e;
    }
    return null;
  }
}
