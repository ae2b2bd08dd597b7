// Stand-in for the host: an index of an Oracle cluster.
package com.intellij.database.model.oracle;

import com.intellij.database.model.basic.*;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface OraInfraIndex extends BasicIndex {
}
