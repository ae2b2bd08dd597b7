// Stand-in for the host: a data source made of SQL files.
package com.intellij.sql.database;

import com.intellij.database.model.DasDataSource;

public interface SqlDataSource extends DasDataSource {
}
