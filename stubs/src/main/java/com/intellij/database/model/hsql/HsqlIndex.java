// Stand-in for the host: an HSQLDB index.
package com.intellij.database.model.hsql;

import com.intellij.database.model.basic.*;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface HsqlIndex extends BasicIndex {
}
