// Stand-in for the host: a MySQL routine.
package com.intellij.database.model.mysql;

import com.intellij.database.model.basic.*;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface MysqlRoutine extends BasicRoutine {
}
