// Stand-in for the host: an Oracle materialized view.
package com.intellij.database.model.oracle;

import com.intellij.database.model.basic.*;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface OraMatView extends BasicMatView {
  @Nullable
  default com.intellij.database.model.properties.OraMatViewRefreshMethod getRefreshMethod() {
    return null;
  }
}
