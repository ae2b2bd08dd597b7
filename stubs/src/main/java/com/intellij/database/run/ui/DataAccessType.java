// Stand-in for the host: which view of a grid data is read: as in the database, or with pending edits.
package com.intellij.database.run.ui;


public enum DataAccessType { DATABASE_DATA, DATA_WITH_MUTATIONS }
