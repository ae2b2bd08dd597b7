// Stand-in for the host: the web configuration Gradle reports for a module.
package org.jetbrains.plugins.gradle.model.data;

import com.intellij.openapi.externalSystem.model.Key;

import java.util.List;

public interface WebConfigurationModelData {
  Key<WebConfigurationModelData> KEY = Key.create(WebConfigurationModelData.class, 1000);

  List<War> getArtifacts();
}
