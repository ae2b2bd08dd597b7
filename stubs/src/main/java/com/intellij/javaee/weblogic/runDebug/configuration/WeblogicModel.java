// Stand-in for the host: the WebLogic server settings of a run configuration.
package com.intellij.javaee.weblogic.runDebug.configuration;

import com.intellij.javaee.oss.server.JavaeeServerExtension;
import com.intellij.javaee.run.configuration.ServerModel;

public interface WeblogicModel extends ServerModel {
  boolean isDatasourcesImportSupported();

  JavaeeServerExtension getExtensionForDataSourceImport();
}
