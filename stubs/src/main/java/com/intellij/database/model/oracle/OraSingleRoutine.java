// Stand-in for the host: an Oracle routine standing on its own in a schema.
package com.intellij.database.model.oracle;

import com.intellij.database.model.basic.*;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface OraSingleRoutine extends OraRoutine {
}
