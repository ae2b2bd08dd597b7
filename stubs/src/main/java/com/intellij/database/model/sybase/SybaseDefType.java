// Stand-in for the host: a Sybase user-defined data type.
package com.intellij.database.model.sybase;

import com.intellij.database.model.basic.*;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface SybaseDefType extends BasicUserDefinedType {
}
