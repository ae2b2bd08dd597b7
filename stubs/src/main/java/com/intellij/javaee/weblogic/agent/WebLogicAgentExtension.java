// Stand-in for the host: the agent-side extension that reads a WebLogic server's data sources.
package com.intellij.javaee.weblogic.agent;

import com.intellij.javaee.weblogic.agent.dataSource.WeblogicDataSourceDescriptor;

public interface WebLogicAgentExtension {
  String[] getConfiguredDataSourceNames();

  WeblogicDataSourceDescriptor getDatasourceDescriptor(String name);
}
