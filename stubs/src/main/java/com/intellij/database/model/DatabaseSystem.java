// Stand-in for the host: a configured database connection.
package com.intellij.database.model;

public interface DatabaseSystem {
}
