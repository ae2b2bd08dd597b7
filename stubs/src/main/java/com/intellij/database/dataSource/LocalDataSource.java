// Stand-in for the host: a data source configured in the project.
package com.intellij.database.dataSource;

import com.intellij.database.model.DatabaseSystem;

public class LocalDataSource implements DatabaseSystem, com.intellij.database.model.DasDataSource, com.intellij.database.model.RawConnectionConfig {
  private String myName;
  private String myDriverClass;
  private String myUrl;
  private String myUsername;
  private String myPassword;

  public LocalDataSource() {
  }

  public @org.jetbrains.annotations.Nullable DatabaseDriver getDatabaseDriver() {
    return null;
  }

  public boolean isLoading() {
    return false;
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

  private final String myUniqueId = java.util.UUID.randomUUID().toString();
  private final java.util.List<String> myClasspathElements = new java.util.ArrayList<>();

  @Override
  public @org.jetbrains.annotations.NotNull String getUniqueId() {
    return myUniqueId;
  }

  /** The DBMS its URL names. */
  @Override
  public @org.jetbrains.annotations.NotNull com.intellij.database.Dbms getDbms() {
    return com.intellij.database.Dbms.forConnection(this);
  }

  public boolean isReadOnly() {
    return false;
  }

  public @org.jetbrains.annotations.NotNull DatabaseDriver.SchemaControl getSchemaControl() {
    return DatabaseDriver.SchemaControl.AUTOMATIC;
  }

  /** The driver files. */
  public @org.jetbrains.annotations.NotNull java.util.List<String> getClasspathElements() {
    return myClasspathElements;
  }

  public boolean isAuthRequired() {
    return true;
  }


  /** Whether the data source belongs to the application rather than a project. */
  public boolean isGlobal() {
    return false;
  }

  @Override
  public @org.jetbrains.annotations.NotNull com.intellij.database.model.DasModel getModel() {
    return com.intellij.database.model.DasModel.EMPTY;
  }
}
