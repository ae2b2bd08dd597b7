// Stand-in for the host: a result set of the remote driver process.
package com.intellij.database.remote.jdbc;

import java.io.Serializable;
import java.rmi.Remote;
import java.util.Calendar;
import java.util.List;

public interface RemoteResultSet extends Remote {
  class DataRetrievingOptions implements Serializable {
    public final Calendar calendar;
    public final int rowCount;
    public final int maxLobLength;
    public final boolean binaryAsString;

    public DataRetrievingOptions(Calendar calendar, int rowCount, int maxLobLength, boolean binaryAsString) {
      this.calendar = calendar;
      this.rowCount = rowCount;
      this.maxLobLength = maxLobLength;
      this.binaryAsString = binaryAsString;
    }
  }

  List<Object[]> getObjects(DataRetrievingOptions options) throws Exception;
}
