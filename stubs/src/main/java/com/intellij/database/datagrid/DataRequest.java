// Stand-in for the host: a request to the data producer of a console.
package com.intellij.database.datagrid;

public class DataRequest {
  public static DataRequest newRequest(Object owner, Object tx, String query) {
    return new DataRequest();
  }
}
