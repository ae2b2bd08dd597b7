// Stand-in for the host: local <-> remote path mappings (prefix replacement); persistence is not kept here.
package com.intellij.util;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public class PathMappingSettings extends AbstractPathMapper {
  private final List<String[]> myMappings = new ArrayList<>();

  public void addAll(@NotNull PathMappingSettings settings) {
    myMappings.addAll(settings.myMappings);
  }

  public void addMappingCheckUnique(@NotNull String localPath, @NotNull String remotePath) {
    for (String[] mapping : myMappings) {
      if (mapping[0].equals(localPath) && mapping[1].equals(remotePath)) return;
    }
    myMappings.add(new String[]{localPath, remotePath});
  }

  public @NotNull String convertToLocal(@NotNull String remotePath) {
    for (String[] mapping : myMappings) {
      if (remotePath.startsWith(mapping[1])) return mapping[0] + remotePath.substring(mapping[1].length());
    }
    return remotePath;
  }

  /**
   * Writes nothing here, whereas the platform stores the mappings in the element.
   */
  public static void writeExternal(@NotNull Element element, @NotNull PathMappingSettings mappings) {
  }

  public static @Nullable PathMappingSettings readExternal(@Nullable Element element) {
    // Always null here, even for an element holding mappings; the platform reads them back.
    return null;
  }

  /** One local folder and the remote folder it stands for. */
  public static class PathMapping {
    private final String myLocalRoot;
    private final String myRemoteRoot;

    public PathMapping(String localRoot, String remoteRoot) {
      myLocalRoot = localRoot;
      myRemoteRoot = remoteRoot;
    }

    public String getLocalRoot() {
      return myLocalRoot;
    }

    public String getRemoteRoot() {
      return myRemoteRoot;
    }
  }

  public void addMapping(String localPath, String remotePath) {
    myMappings.add(new String[]{localPath, remotePath});
  }

  public @NotNull List<PathMapping> getPathMappings() {
    List<PathMapping> result = new ArrayList<>();
    for (String[] mapping : myMappings) result.add(new PathMapping(mapping[0], mapping[1]));
    return result;
  }

  public @NotNull String convertToRemote(@NotNull String localPath) {
    for (String[] mapping : myMappings) {
      if (localPath.startsWith(mapping[0])) return mapping[1] + localPath.substring(mapping[0].length());
    }
    return localPath;
  }

  public void add(@NotNull PathMapping mapping) {
    addMapping(mapping.getLocalRoot(), mapping.getRemoteRoot());
  }

  /** True when some mapping's local root starts the path. */
  public boolean canReplaceLocal(@NotNull String localPath) {
    for (String[] mapping : myMappings) {
      if (localPath.startsWith(mapping[0])) return true;
    }
    return false;
  }
}
