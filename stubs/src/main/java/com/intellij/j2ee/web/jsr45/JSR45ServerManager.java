// Stand-in for the host: the JSR-45 server integration (its engine is not here).
package com.intellij.j2ee.web.jsr45;

import com.intellij.javaee.appServerIntegrations.AppServerIntegration;

public class JSR45ServerManager extends AppServerIntegration {
  private static final JSR45ServerManager INSTANCE = new JSR45ServerManager();

  public static JSR45ServerManager getInstance() {
    return INSTANCE;
  }
}
