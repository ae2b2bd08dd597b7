// Stand-in for the host: a SQL Server table constraint.
package com.intellij.database.model.mssql;

import com.intellij.database.model.basic.*;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface MsConstraint extends BasicConstraint {
}
