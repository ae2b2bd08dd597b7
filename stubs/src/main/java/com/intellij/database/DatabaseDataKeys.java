// Stand-in for the host: data keys of the database tool.
package com.intellij.database;

import com.intellij.database.model.DasDataSource;
import com.intellij.openapi.util.Key;

public final class DatabaseDataKeys {
  public static final Key<java.util.List<com.intellij.database.model.DasNamespace>> SEARCH_PATH_KEY = Key.create("DB_SEARCH_PATH");
  public static final Key<DasDataSource> DATA_SOURCE_KEY = Key.create("DB_DATA_SOURCE");
}
