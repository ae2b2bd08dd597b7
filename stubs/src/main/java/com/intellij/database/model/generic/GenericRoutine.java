// Stand-in for the host: a routine of a model of an unknown DBMS.
package com.intellij.database.model.generic;

import com.intellij.database.model.basic.*;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface GenericRoutine extends BasicRoutine {
}
