// Stand-in for the host: a running application-server instance.
package com.intellij.javaee.serverInstances;

import com.intellij.javaee.run.configuration.CommonModel;

public interface J2EEServerInstance {
  CommonModel getCommonModel();
}
