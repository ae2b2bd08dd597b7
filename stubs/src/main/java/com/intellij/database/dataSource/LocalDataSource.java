// Stand-in for the host: a data source configured in the project.
package com.intellij.database.dataSource;

import com.intellij.database.model.DatabaseSystem;

public class LocalDataSource implements DatabaseSystem {
  private String myName;
  private String myDriverClass;
  private String myUrl;
  private String myUsername;
  private String myPassword;

  public LocalDataSource() {
  }

  public LocalDataSource(String name, String driverClass, String url, String username, String password) {
    myName = name;
    myDriverClass = driverClass;
    myUrl = url;
    myUsername = username;
    myPassword = password;
  }

  public String getName() {
    return myName;
  }

  public String getDriverClass() {
    return myDriverClass;
  }

  public String getUrl() {
    return myUrl;
  }

  public String getUsername() {
    return myUsername;
  }

  public String getPassword() {
    return myPassword;
  }
}
