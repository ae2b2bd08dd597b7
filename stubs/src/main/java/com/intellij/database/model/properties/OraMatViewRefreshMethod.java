// Stand-in for the host: how an Oracle materialized view is refreshed.
package com.intellij.database.model.properties;

public enum OraMatViewRefreshMethod {
  REFRESH_FAST, REFRESH_FORCE
}
