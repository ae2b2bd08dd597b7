// Stand-in for the host: an Exasol script (UDF, adapter or Lua script).
package com.intellij.database.model.exasol;

import com.intellij.database.model.basic.*;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface ExasolScript extends BasicSchemaObject, BasicSourceAware {
  @Nullable
  default com.intellij.database.model.properties.ExasolScriptType getScriptType() {
    return null;
  }
}
