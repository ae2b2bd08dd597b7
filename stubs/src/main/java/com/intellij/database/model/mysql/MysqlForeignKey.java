// Stand-in for the host: a MySQL foreign key.
package com.intellij.database.model.mysql;

import com.intellij.database.model.basic.*;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface MysqlForeignKey extends BasicForeignKey {
}
