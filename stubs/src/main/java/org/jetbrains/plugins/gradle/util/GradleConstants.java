// Stand-in for the host: constants of the Gradle integration.
package org.jetbrains.plugins.gradle.util;

import com.intellij.openapi.externalSystem.model.ProjectSystemId;

public class GradleConstants {
  public static final ProjectSystemId SYSTEM_ID = new ProjectSystemId("GRADLE");
}
