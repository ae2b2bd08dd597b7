// Stand-in for the host: remembers the resource files downloaded in a project.
package com.intellij.javaee.openshift.cloud;

import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;

public class DownloadedResourceManager {
  private static final DownloadedResourceManager INSTANCE = new DownloadedResourceManager();

  private final List<String> myPaths = new ArrayList<>();

  public static DownloadedResourceManager getInstance(Project project) {
    return INSTANCE;
  }

  public void addPath(String path) {
    myPaths.add(path);
  }
}
