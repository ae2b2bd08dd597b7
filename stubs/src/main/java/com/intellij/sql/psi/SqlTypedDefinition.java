// Stand-in for the host: a definition with a data type, e.g. a column or variable (SQL language engine).
package com.intellij.sql.psi;

import com.intellij.database.model.DasTypedObject;

public interface SqlTypedDefinition extends SqlDefinition, DasTypedObject {
}
