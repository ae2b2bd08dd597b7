// Stand-in for the host: a table of the database model that is also a PSI element.
package com.intellij.database.model;

public interface PsiTable extends PsiObject, DasTable {
}
