// Stand-in for the host: an HSQLDB trigger.
package com.intellij.database.model.hsql;

import com.intellij.database.model.basic.*;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface HsqlTrigger extends BasicTrigger {
}
