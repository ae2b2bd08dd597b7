// Stand-in for the host: a PostgreSQL rule (kept among a table's triggers).
package com.intellij.database.model.postgres;

import com.intellij.database.model.basic.*;
import com.intellij.database.model.postgresbase.*;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface PostgresRule extends BasicTrigger {
}
