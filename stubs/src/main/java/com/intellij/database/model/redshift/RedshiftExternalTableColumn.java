// Stand-in for the host: a column of a Redshift external table.
package com.intellij.database.model.redshift;

import com.intellij.database.model.basic.*;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface RedshiftExternalTableColumn extends BasicTableColumn {
}
