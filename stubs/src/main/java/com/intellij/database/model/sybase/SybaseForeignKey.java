// Stand-in for the host: a Sybase foreign key.
package com.intellij.database.model.sybase;

import com.intellij.database.model.basic.*;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface SybaseForeignKey extends SybaseConstraint, BasicForeignKey {
}
