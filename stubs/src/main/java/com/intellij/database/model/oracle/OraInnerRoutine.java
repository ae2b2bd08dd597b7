// Stand-in for the host: a routine nested in another Oracle routine.
package com.intellij.database.model.oracle;

import com.intellij.database.model.basic.*;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface OraInnerRoutine extends OraRoutine {
}
