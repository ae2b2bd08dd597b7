// Stand-in for the host: a Sybase primary or unique key.
package com.intellij.database.model.sybase;

import com.intellij.database.model.basic.*;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface SybaseKey extends SybaseConstraint, BasicKey {
}
