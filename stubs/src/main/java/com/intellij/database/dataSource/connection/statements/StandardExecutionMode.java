// Stand-in for the host: how a statement is run.
package com.intellij.database.dataSource.connection.statements;


public enum StandardExecutionMode { QUERY, UPDATE, EXECUTE }
