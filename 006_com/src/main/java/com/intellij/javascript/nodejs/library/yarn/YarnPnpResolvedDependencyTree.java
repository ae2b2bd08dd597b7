/*
 * Turns a YarnPnpDependencyTree into dependencies with located root directories, then serves them
 * as a list and by name. Each dependency's requireable location is mapped to a real file. A path
 * through a ".zip" archive becomes a JarFileSystem entry, and any other path is looked up on the
 * local file system. When the tree is not already virtual-resolved, a missing archive is looked
 * for again after rewriting a "/virtual/<segment>/<n>/" component of the path. Roots are cached
 * per dependency and resolved eagerly in create, which logs the locations that could not be found.
 */
package com.intellij.javascript.nodejs.library.yarn;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.JarFileSystem;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ObjectUtils;
import com.intellij.util.PathUtil;
import com.intellij.util.containers.ContainerUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class YarnPnpResolvedDependencyTree {
  private static final Logger LOG = Logger.getInstance(YarnPnpResolvedDependencyTree.class);

  /**
   * Group 1 captures the number of directory levels to climb from the path before the "/virtual/"
   * component.
   */
  private static final Pattern VIRTUAL_FS_PATTERN = Pattern.compile("/virtual/[^/]+/(\\d+)/[^/]+/");

  private final ImmutableList<ResolvedDependency> myDependencies;
  private final ImmutableMap<String, ResolvedDependency> myDependencyByName;

  YarnPnpResolvedDependencyTree(@NotNull List<ResolvedDependency> dependencies) {
    myDependencies = ImmutableList.copyOf(dependencies);
    // Dependencies are keyed by their name for findResolvedDependency; the list keeps all of them
    // in tree order.
    myDependencyByName = ImmutableMap.copyOf(
      ContainerUtil.map2Map(dependencies, d -> Pair.create(d.myDependency.getName(), d)));
  }

  @NotNull
  List<ResolvedDependency> getResolvedDependencies() {
    return myDependencies;
  }

  @Nullable
  ResolvedDependency findResolvedDependency(@NotNull String dependencyName) {
    return myDependencyByName.get(dependencyName);
  }

  @NotNull
  static YarnPnpResolvedDependencyTree create(@NotNull YarnPnpDependencyTree tree) {
    List<String> notFoundDependencyLocations = new ArrayList<>();
    List<ResolvedDependency> result = new ArrayList<>();
    for (YarnPnpDependency dep : tree.getDeps().values()) {
      // Unresolved dependencies are still kept in the result. Calling getDependencyRoot here
      // triggers and caches resolution up front.
      ResolvedDependency resolvedDependency = new ResolvedDependency(dep, tree.isVirtualResolved());
      result.add(resolvedDependency);
      if (resolvedDependency.getDependencyRoot() == null) {
        notFoundDependencyLocations.add(resolvedDependency.myDependency.getRequireableLocation());
      }
    }

    if (!notFoundDependencyLocations.isEmpty()) {
      LOG.info("Cannot find " + notFoundDependencyLocations.size() + " dependency locations: " + notFoundDependencyLocations);
    }

    return new YarnPnpResolvedDependencyTree(result);
  }

  @Nullable
  private static VirtualFile resolveDependencyRoot(@NotNull YarnPnpDependency dependency,
                                                   boolean virtualResolved) {
    // Prefers the virtual-resolved location and falls back to the plain requireable location when
    // it is null.
    String location = ObjectUtils.notNull(dependency.getRequireableLocationWithVirtualResolved(), dependency.getRequireableLocation());

    Pair<File, String> zipPath = resolveZipPath(location, virtualResolved);

    if (zipPath != null) {
      // Builds an archive path such as "/p/cache/lodash.zip!/node_modules/lodash/". The leading
      // slash of the inner path is trimmed so that only the separator's slash remains.
      String fullPath = zipPath.first.getAbsolutePath() + JarFileSystem.JAR_SEPARATOR + StringUtil.trimLeading(zipPath.second, '/');

      return JarFileSystem.getInstance().findLocalVirtualFileByPath(fullPath);
    }
    else {
      return LocalFileSystem.getInstance().findFileByPath(location);
    }
  }

  @Nullable
  private static Pair<File, String> resolveZipPath(@NotNull String location,
                                                   boolean virtualResolved) {
    String dotZip = ".zip";

    // Tries ".zip" occurrences from the last one backwards, so the innermost existing archive
    // wins. An occurrence at index 0 is never tried.
    for (int dotZipStartIndex = location.lastIndexOf(dotZip); dotZipStartIndex > 0; dotZipStartIndex = location.lastIndexOf(dotZip, dotZipStartIndex - 1)) {
      File zipArchive = resolveZipArchive(location.substring(0, dotZipStartIndex + dotZip.length()), virtualResolved);

      if (zipArchive != null) {
        // The second element is everything after ".zip", for example "/node_modules/x/" from
        // "/c/x.zip/node_modules/x/".
        return Pair.create(zipArchive, location.substring(dotZipStartIndex + dotZip.length()));
      }
    }

    return null;
  }

  @Nullable
  private static File resolveZipArchive(@NotNull String path, boolean virtualResolved) {
    File file = new File(path);

    if (file.exists()) {
      return file;
    }

    // A tree that is already virtual-resolved gets no second attempt, so the path must exist
    // exactly as given.
    return virtualResolved
      ? null
      : resolveVirtual(path);
  }

  @Nullable
  private static File resolveVirtual(@NotNull String path) {
    // Example: "/a/b/virtual/h/1/c/x.zip" gives baseDir "/a/b" and an upCount of 1, which climbs
    // to "/a". The result is "/a" plus "/c/x.zip", giving "/a/c/x.zip".
    Matcher matcher = VIRTUAL_FS_PATTERN.matcher(path);

    if (matcher.find()) {
      String baseDir = path.substring(0, matcher.start(0));
      // A count that fails to parse as an int, for instance from overflow, yields -1 and is
      // rejected.
      int upCount = StringUtil.parseInt(matcher.group(1), -1);

      if (upCount < 0) {
        return null;
      }

      for (int i = 0; i < upCount; i++) {
        String parentDir = PathUtil.getParentPath(baseDir);

        // Stops when there is no further parent, because climbing past the top would produce a
        // wrong path.
        if (parentDir.equals(baseDir)) {
          return null;
        }

        baseDir = parentDir;
      }

      if (baseDir.isEmpty()) {
        return null;
      }

      File file = new File(baseDir + path.substring(matcher.end(1)));

      if (file.isFile()) {
        return file;
      }
    }

    return null;
  }

  /**
   * Dependency plus a lazily resolved, cached root directory, shared across threads through
   * volatile fields.
   */
  static class ResolvedDependency {
    private final YarnPnpDependency myDependency;
    private final boolean myVirtualResolved;
    private volatile VirtualFile myRoot;
    private volatile boolean myResolvePerformed = false;

    private ResolvedDependency(@NotNull YarnPnpDependency dependency, boolean virtualResolved) {
      myDependency = dependency;
      myVirtualResolved = virtualResolved;
    }

    @Nullable
    VirtualFile getDependencyRoot() {
      VirtualFile resolvedRoot = myRoot;

      // Resolution is attempted once per instance. Concurrent first calls may each resolve, and
      // the last write wins. After that, a root that has become invalid is reported as null and is
      // not looked up again.
      if (!myResolvePerformed && (resolvedRoot == null || !resolvedRoot.isValid())) {
        resolvedRoot = resolveDependencyRoot(myDependency, myVirtualResolved);
        myResolvePerformed = true;
        myRoot = resolvedRoot;
      }

      return resolvedRoot != null && resolvedRoot.isValid()
             ? resolvedRoot
             : null;
    }
  }
}
