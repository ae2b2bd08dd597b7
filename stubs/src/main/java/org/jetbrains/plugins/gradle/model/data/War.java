// Stand-in for the host: a war built by Gradle.
package org.jetbrains.plugins.gradle.model.data;

import java.io.File;
import java.util.List;
import java.util.Set;

public interface War {
  String getName();

  File getWebAppDir();

  File getWebXml();

  List<WebResource> getWebResources();

  Set<File> getClasspath();
}
