// Stand-in for the host: collects paths, each once.
package com.intellij.docker.remote.run.common;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Paths keep the order they were first added in, and build returns a copy.
 */
public class PathsBuilder {
  private final Set<String> myPaths = new LinkedHashSet<>();

  public static PathsBuilder builder() {
    return new PathsBuilder();
  }

  public PathsBuilder addPath(String path) {
    myPaths.add(path);
    return this;
  }

  public List<String> build() {
    return new ArrayList<>(myPaths);
  }
}
