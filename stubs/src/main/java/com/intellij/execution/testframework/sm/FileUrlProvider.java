// Stand-in for the host: the locator of file:// test locations.
package com.intellij.execution.testframework.sm;

import com.intellij.execution.Location;
import com.intellij.execution.testframework.sm.runner.SMTestLocator;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;
import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.List;

public class FileUrlProvider implements SMTestLocator {
  public static final FileUrlProvider INSTANCE = new FileUrlProvider();

  /** No file of this host's project is found by a test location. */
  @Override
  public @NotNull List<Location> getLocation(@NotNull String protocol, @NotNull String path, @NotNull Project project, @NotNull GlobalSearchScope scope) {
    return Collections.emptyList();
  }
}
