// Stand-in for the host: an Oracle trigger.
package com.intellij.database.model.oracle;

import com.intellij.database.model.basic.*;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface OraTrigger extends BasicTrigger {
}
