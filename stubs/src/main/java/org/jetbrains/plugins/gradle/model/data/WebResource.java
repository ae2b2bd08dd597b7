// Stand-in for the host: a web resource of a Gradle war.
package org.jetbrains.plugins.gradle.model.data;

import java.io.File;

public interface WebResource {
  WarDirectory getWarDirectory();

  File getFile();

  String getWarRelativePath();
}
