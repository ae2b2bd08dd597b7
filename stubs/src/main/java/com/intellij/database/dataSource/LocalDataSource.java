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

  private com.intellij.database.model.DasModel myModel;

  /**
   * The model that the introspector registered for its DBMS makes of its database over its URL, user and password, as
   * the host's refresh does; made once (empty without such an introspector or when the database cannot be read).
   */
  @Override
  public synchronized @org.jetbrains.annotations.NotNull com.intellij.database.model.DasModel getModel() {
    if (myModel == null) myModel = introspect();
    return myModel;
  }

  private com.intellij.database.model.DasModel introspect() {
    // the introspector is the program's own (DBIntrospector), so it is called by its methods' names
    Object factory = myUrl == null ? null : new com.intellij.database.DbmsExtension<>("com.intellij.database.introspector").forDbms(getDbms());
    if (factory == null) return com.intellij.database.model.DasModel.EMPTY;
    try (java.sql.Connection jdbc = java.sql.DriverManager.getConnection(myUrl, myUsername, myPassword)) {
      LocalDataSource dataSource = this;
      DatabaseConnection connection = new DatabaseConnection() {
        @Override public @org.jetbrains.annotations.NotNull java.sql.Connection getJdbcConnection() { return jdbc; }
        @Override public @org.jetbrains.annotations.NotNull com.intellij.database.Dbms getDbms() { return dataSource.getDbms(); }
        @Override public @org.jetbrains.annotations.NotNull DatabaseConnectionPoint getConnectionPoint() { return () -> dataSource; }
      };
      Object introspector = call(factory, "createIntrospector", getDbms(),
                                 new com.intellij.database.model.ModelFactory(new com.intellij.database.model.MemoryTextStorage()));
      call(introspector, "init", (Object)null);
      call(introspector, "setErrorSink", (com.intellij.util.PairConsumer<String, Throwable>)(message, e) -> LOG.warn(message, e));
      call(introspector, "attachToDB", connection);
      call(introspector, "introspectAuto", (Object)new com.intellij.database.model.basic.BasicNamespace[0]);
      call(introspector, "detachFromDB");
      return (com.intellij.database.model.DasModel)call(introspector, "getModel");
    }
    catch (Exception e) {
      LOG.warn("Cannot read the database of " + myName, e);
      return com.intellij.database.model.DasModel.EMPTY;
    }
  }

  /** The target's method of that name that takes these arguments (the most specific one where there are overloads). */
  private static Object call(Object target, String name, Object... args) throws Exception {
    return new java.beans.Expression(target, name, args).getValue();
  }

  private static final com.intellij.openapi.diagnostic.Logger LOG = com.intellij.openapi.diagnostic.Logger.getInstance(LocalDataSource.class);
}
