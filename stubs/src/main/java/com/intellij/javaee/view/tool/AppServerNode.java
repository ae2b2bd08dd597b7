// Stand-in for the host: a server node of the application-servers tree.
package com.intellij.javaee.view.tool;

import com.intellij.javaee.run.configuration.CommonModel;

public interface AppServerNode {
  CommonModel getCommonStrategy();
}
