// Stand-in for the host: a SQL Server default constraint of a column.
package com.intellij.database.model.mssql;

import com.intellij.database.model.basic.*;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface MsDefaultConstraint extends MsConstraint {
}
