/*
 * Works out which Compose files to load from user-given paths, derives a project name from a
 * compose file's folder, and classifies volume bind strings. A directory argument expands to the
 * first supported main file plus an override file beside it, if that exists. An explicit list
 * keeps its first entry unconditionally and silently drops later entries that do not exist.
 * Missing main files surface as FileNotFoundException.
 */
package com.intellij.docker.compose.configuration.util;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.io.FileUtil;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

public class DockerComposeConfigurationUtil {

  private DockerComposeConfigurationUtil() {
  }

  /**
   * Order matters: the .yml name is tried before .yaml.
   */
  private static final List<String> DOCKER_COMPOSE_SUPPORTED_FILENAMES = ImmutableList.of("docker-compose.yml", "docker-compose.yaml");

  private static final String DOCKER_COMPOSE_OVERRIDE_FILENAME = "docker-compose.override.yml";

  @NotNull
  public static List<Path> findConfigurationFiles(@NotNull List<String> configurationPathnames) throws FileNotFoundException {
    // An empty list is treated as a caller error, not as a missing file.
    if (configurationPathnames.isEmpty()) throw new IllegalArgumentException("Configuration path name list must not be empty");

    String mainConfigurationPathname = configurationPathnames.get(0);
    // When the first entry is a directory, every remaining entry is ignored.
    if (Files.isDirectory(Paths.get(mainConfigurationPathname))) {
      return findConfigurationFiles(mainConfigurationPathname);
    }

    // TODO Paths.get(p) can throw an InvalidPathException. Should we catch this and return a warning?
    return Stream
      .concat(Stream.of(Paths.get(mainConfigurationPathname)), configurationPathnames.stream().skip(1).map(p -> Paths.get(p))
        .filter(path -> Files.exists(path)))
      .collect(Collectors.toList());
  }

  @NotNull
  public static List<Path> findConfigurationFiles(@NotNull String configurationPathname) throws FileNotFoundException {
    Path path = Paths.get(configurationPathname);
    if (Files.isDirectory(path)) {
      ImmutableList.Builder<Path> builder = ImmutableList.builder();
      Path configurationPath = findDockerComposeConfigurationPath(path);
      builder.add(configurationPath);
      // resolveSibling places the override in the same folder as the chosen main file, and it is
      // added only when it is a regular file.
      Path overrideConfiguration = configurationPath.resolveSibling(DOCKER_COMPOSE_OVERRIDE_FILENAME);
      if (Files.isRegularFile(overrideConfiguration)) {
        builder.add(overrideConfiguration);
      }
      return builder.build();
    }
    if (Files.isRegularFile(path)) {
      return Collections.singletonList(path);
    }
    // Reached when the path is neither a directory nor a regular file, for example when it does
    // not exist.
    throw new FileNotFoundException(String.format("Neither folder nor file \"%s\" exists", path));
  }

  @NotNull
  private static Path findDockerComposeConfigurationPath(@NotNull Path folder) throws FileNotFoundException {
    for (String filename : DOCKER_COMPOSE_SUPPORTED_FILENAMES) {
      Path configurationPath = folder.resolve(filename);
      if (Files.isRegularFile(configurationPath)) {
        return configurationPath;
      }
    }
    throw new FileNotFoundException(
      String.format("Can't find a suitable configuration file in this directory. Supported filenames: %s",
                    Joiner.on(", ").join(DOCKER_COMPOSE_SUPPORTED_FILENAMES)));
  }

  @NotNull
  public static String getDockerComposeProjectName(@NotNull Path composeFilePath) {
    // For "/work/app/docker-compose.yml" this gives "app". A relative path is made absolute first,
    // so a bare file name yields the current directory's name. A file directly under a root has a
    // parent with no file name, which returns "default".
    Path parent = composeFilePath.toAbsolutePath().getParent();
    if (parent != null && parent.getFileName() != null) {
      return parent.getFileName().toString();
    }
    else {
      return DEFAULT_DOCKER_COMPOSE_PROJECT_NAME;
    }
  }

  private static final String DEFAULT_DOCKER_COMPOSE_PROJECT_NAME = "default";

  /**
   * After trimming, "data" counts as a named volume, while "./data", "/srv", "~/x" and the empty
   * string do not.
   */
  public static boolean isNamedVolumeBind(@NotNull String bindPath) {
    bindPath = bindPath.trim();
    if (bindPath.isEmpty())
      return false;
    if (isWindowsAbsolutePath(bindPath))
      return false;
    return !bindPath.startsWith("/") && !bindPath.startsWith("~") && !bindPath.startsWith(".");
  }

  private static boolean isWindowsAbsolutePath(@NotNull String path) {
    // The drive-path check applies only on Windows; elsewhere "C:\\x" falls through to the prefix
    // test and counts as named.
    return SystemInfo.isWindows && FileUtil.isAbsolute(path);
  }
}
