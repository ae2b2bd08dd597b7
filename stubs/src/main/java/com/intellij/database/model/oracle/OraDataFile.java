// Stand-in for the host: a data file of an Oracle tablespace.
package com.intellij.database.model.oracle;

import com.intellij.database.model.basic.*;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface OraDataFile extends BasicNamedElement {
}
