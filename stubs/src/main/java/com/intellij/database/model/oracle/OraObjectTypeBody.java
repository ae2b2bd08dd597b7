// Stand-in for the host: the body of an Oracle object type.
package com.intellij.database.model.oracle;

import com.intellij.database.model.basic.*;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface OraObjectTypeBody extends BasicSchemaObject {
}
