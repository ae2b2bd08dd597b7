// Stand-in for the host: a DB2 synonym (alias).
package com.intellij.database.model.db2;

import com.intellij.database.model.basic.*;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface Db2Synonym extends BasicSynonym {
}
