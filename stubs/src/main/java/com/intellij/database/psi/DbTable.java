// Stand-in for the host: a table of the database tool's PSI.
package com.intellij.database.psi;

import com.intellij.database.model.DasTable;

public interface DbTable extends DbElement, DasTable {
}
