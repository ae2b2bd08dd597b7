// Stand-in for the host: a SQL Server primary or unique key.
package com.intellij.database.model.mssql;

import com.intellij.database.model.basic.*;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface MsKey extends MsConstraint, BasicKey {
}
