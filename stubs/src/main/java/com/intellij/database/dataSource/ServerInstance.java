// Stand-in for the host: a server that data sources can be read from.
package com.intellij.database.dataSource;

public interface ServerInstance {
}
