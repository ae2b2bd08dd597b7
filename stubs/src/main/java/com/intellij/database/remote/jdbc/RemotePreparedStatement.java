// Stand-in for the host: a prepared statement of the remote driver process.
package com.intellij.database.remote.jdbc;

import java.rmi.Remote;

public interface RemotePreparedStatement extends Remote {
  void setObject(Object value, ColumnInfo info, boolean needsEscaping, int index) throws Exception;
}
