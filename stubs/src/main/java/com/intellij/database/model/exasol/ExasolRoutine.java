// Stand-in for the host: an Exasol function.
package com.intellij.database.model.exasol;

import com.intellij.database.model.basic.*;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface ExasolRoutine extends BasicRoutine {
}
