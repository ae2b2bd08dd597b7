// Stand-in for the host: class paths of a chunk; the platform is the running JDK, and this model has no dependencies.
package org.jetbrains.jps;

import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

public final class ProjectPaths {
  private ProjectPaths() {
  }

  public static @NotNull Collection<File> getPlatformCompilationClasspath(@NotNull ModuleChunk chunk, boolean excludeMainModuleOutput) {
    Collection<File> result = new ArrayList<>();
    File jrt = new File(System.getProperty("java.home"), "lib/jrt-fs.jar");
    if (jrt.isFile()) result.add(jrt);
    return result;
  }

  public static @NotNull Collection<File> getCompilationClasspath(@NotNull ModuleChunk chunk, boolean excludeMainModuleOutput) {
    return new ArrayList<>();
  }
}
