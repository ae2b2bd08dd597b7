// Stand-in for the host: a Cassandra function or aggregate.
package com.intellij.database.dialects.cassandra.model;

import com.intellij.database.model.basic.BasicRoutine;

public interface CassRoutine extends BasicRoutine {
}
