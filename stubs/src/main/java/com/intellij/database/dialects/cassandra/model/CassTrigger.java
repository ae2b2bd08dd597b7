// Stand-in for the host: a Cassandra trigger (a Java class run on writes to its table).
package com.intellij.database.dialects.cassandra.model;

import com.intellij.database.model.basic.BasicTrigger;
import org.jetbrains.annotations.Nullable;

public interface CassTrigger extends BasicTrigger {
  default @Nullable String getClassName() { return null; }
}
