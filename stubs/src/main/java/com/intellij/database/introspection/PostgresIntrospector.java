// Stand-in for the host: the PostgreSQL introspector (reads a database into a model).
package com.intellij.database.introspection;

public class PostgresIntrospector {
  public static class MyDatabaseRetriever {
    /** Whether the introspecting user is a superuser. */
    public boolean mySuper;
  }
}
