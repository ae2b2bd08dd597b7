// Stand-in for the host: an HSQLDB foreign key.
package com.intellij.database.model.hsql;

import com.intellij.database.model.basic.*;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface HsqlForeignKey extends BasicForeignKey {
}
