// Stand-in for the host: helpers of the external build system import.
package com.intellij.openapi.externalSystem.util;

import com.intellij.openapi.externalSystem.model.ProjectSystemId;
import com.intellij.openapi.roots.ProjectModelExternalSource;

public class ExternalSystemApiUtil {
  public static ProjectModelExternalSource toExternalSource(ProjectSystemId systemId) {
    return new ProjectModelExternalSource() { };
  }
}
