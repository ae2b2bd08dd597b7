/*
 * Converts between in-memory Yarn PnP file records and a form whose fields carry XML-serialization
 * annotations. convertFileListToState builds one PnpFileState per file, sorted by path. Each
 * records the file's modification time and, when the file has a dependency tree, that tree as flat
 * name and location entries. convertStateToFileList goes the other way: it drops entries that have
 * no path or whose file no longer resolves. It rebuilds a dependency tree only when the stored
 * timestamp still matches the file on disk.
 */
package com.intellij.javascript.nodejs.library.yarn;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Tag;
import com.intellij.util.xmlb.annotations.XCollection;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("FieldMayBeFinal")
public class YarnPnpManagerState {

  /**
   * Null until a state is loaded or built; convertStateToFileList treats null as an empty list.
   */
  @XCollection(propertyElementName = "pnp-files")
  private List<PnpFileState> myFileStates;

  @SuppressWarnings("WeakerAccess")
  public YarnPnpManagerState() {
  }

  @NotNull
  List<YarnPnpFile> convertStateToFileList(@NotNull Project project) {
    // Entries for which convertStateToFile returns null are dropped, so the result can be shorter
    // than the stored list.
    return ContainerUtil.mapNotNull(
      ContainerUtil.notNullize(myFileStates),
      fileState -> convertStateToFile(fileState, project)
    );
  }

  @Nullable
  private static YarnPnpFile convertStateToFile(@NotNull PnpFileState fileState, @NotNull Project project) {
    if (fileState.myPath == null) {
      return null;
    }

    // A file that no longer exists on the local file system makes the whole entry disappear from
    // the restored list.
    VirtualFile pnpFile = LocalFileSystem.getInstance().findFileByPath(fileState.myPath);
    if (pnpFile == null) {
      return null;
    }

    YarnPnpFile pnpFileData = new YarnPnpFile(pnpFile, project);
    pnpFileData.setLibraryName(fileState.myLibraryName);

    // The cached dependency tree is reused only if the pnp file is unchanged since it was saved
    if (fileState.myDependencies != null && new File(fileState.myPath).lastModified() == fileState.myLastModified) {
      final YarnPnpDependencyTree.Builder builder = new YarnPnpDependencyTree.Builder();
      builder.setVirtualResolved(fileState.myPnpVirtualResolved);
      // Entries without a name or a requireable location are skipped; the virtual-resolved
      // location is passed through even when null.
      for (PnpDependencyState dependencyState : fileState.myDependencies) {
        if (dependencyState.myName != null && dependencyState.myRequireableLocation != null) {
          builder.addDependency(
            dependencyState.myName,
            dependencyState.myRequireableLocation,
            dependencyState.myRequireableLocationWithVirtualResolved
          );
        }
      }
      YarnPnpDependencyTree pnpData = builder.build();
      pnpFileData.setDependencyTree(pnpData);
    }

    // Returned even when the cache was stale or absent; the file then gets no dependency tree from
    // here.
    return pnpFileData;
  }

  @NotNull
  static YarnPnpManagerState convertFileListToState(@NotNull Collection<YarnPnpFile> files) {
    YarnPnpManagerState state = new YarnPnpManagerState();
    List<PnpFileState> fileStates = new ArrayList<>();
    for (YarnPnpFile data : files) {
      fileStates.add(convertFileToState(data));
    }
    // Sorting by path makes the saved order independent of the collection's iteration order, so
    // files at /b and /a are always written as /a then /b.
    Collections.sort(fileStates, Comparator.comparing(o -> o.myPath));
    state.myFileStates = fileStates;
    return state;
  }

  @NotNull
  private static PnpFileState convertFileToState(@NotNull YarnPnpFile fileData) {
    PnpFileState state = new PnpFileState();
    state.myPath = fileData.getPnpFile().getPath();
    // Read through java.io.File, as is the check in convertStateToFile, so both timestamps come
    // from the same source and compare exactly.
    state.myLastModified = VfsUtilCore.virtualToIoFile(fileData.getPnpFile()).lastModified();
    state.myLibraryName = fileData.getLibraryName();
    YarnPnpDependencyTree dependencyTree = fileData.getDependencyTree();
    if (dependencyTree != null) {
      state.myPnpVirtualResolved = fileData.getDependencyTree().isVirtualResolved();
      // Only the map's values are kept, and each is cast to YarnPnpDependency, so a value of any
      // other type would throw ClassCastException.
      state.myDependencies = ContainerUtil.map(
        dependencyTree.getDeps().values(),
        value -> {
          YarnPnpDependency dependency = (YarnPnpDependency)value;
          PnpDependencyState dependencyState = new PnpDependencyState();
          dependencyState.myName = dependency.getName();
          dependencyState.myRequireableLocation = dependency.getRequireableLocation();
          dependencyState.myRequireableLocationWithVirtualResolved = dependency.getRequireableLocationWithVirtualResolved();
          return dependencyState;
        }
      );
    }
    return state;
  }

  @Tag("pnp-file")
  public static class PnpFileState {
    @Attribute("path")
    private String myPath;

    @Attribute("last-modified")
    private long myLastModified;

    @Attribute("library-name")
    private String myLibraryName;

    @Attribute(value = "pnp-virtual-resolved")
    @SuppressWarnings("unused")
    private boolean myPnpVirtualResolved = false;

    /**
     * Stays null when the file had no dependency tree at save time, which also stops the tree from
     * being restored on load.
     */
    @XCollection(propertyElementName = "dependencies")
    private List<PnpDependencyState> myDependencies;

    @SuppressWarnings("WeakerAccess")
    public PnpFileState() {
    }
  }

  @Tag("dependency")
  public static class PnpDependencyState {
    @Attribute("name")
    private String myName;

    @Attribute("requireableLocation")
    private String myRequireableLocation;

    @Attribute("requireableLocationWithVirtualResolved")
    private String myRequireableLocationWithVirtualResolved;

    @SuppressWarnings("WeakerAccess")
    public PnpDependencyState() {
    }
  }
}
