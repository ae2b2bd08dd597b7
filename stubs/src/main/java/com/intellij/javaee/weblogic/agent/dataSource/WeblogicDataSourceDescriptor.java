// Stand-in for the host: a data source configured on a WebLogic server.
package com.intellij.javaee.weblogic.agent.dataSource;

public interface WeblogicDataSourceDescriptor {
  String getName();

  String getDriverClassname();

  String getUrl();

  String getUsername();

  String getPassword();
}
