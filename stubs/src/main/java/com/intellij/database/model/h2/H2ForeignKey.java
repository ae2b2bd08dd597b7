// Stand-in for the host: an H2 foreign key.
package com.intellij.database.model.h2;

import com.intellij.database.model.basic.*;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface H2ForeignKey extends BasicForeignKey {
}
