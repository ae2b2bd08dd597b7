/*
 * Tracks a project's package.json files for npm scripts, saves their paths with detection and
 * sorting flags as XML, and serves a cached list sorted by parent directory path. The sorted list
 * is computed lazily and dropped whenever a build file is added, removed or changed, or when
 * configured files are set, so the next read recomputes it under a read action. Configured files
 * win over known build files when at least one survives sorting.
 */
package com.intellij.lang.javascript.buildTools.npm;

import com.intellij.lang.javascript.buildTools.base.JsbtEventAdapter;
import com.intellij.lang.javascript.buildTools.base.JsbtFileManager;
import com.intellij.lang.javascript.buildTools.base.JsbtSortingMode;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.util.AtomicClearableLazyValue;
import com.intellij.openapi.util.JDOMExternalizerUtil;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(name = "JsBuildToolPackageJson", storages = {@Storage("$CACHE_FILE$"), @Storage(value = "$WORKSPACE_FILE$", deprecated = true)})
public class PackageJsonBuildFileManager extends JsbtFileManager implements PersistentStateComponent<Element> {
  private static final String DETECTION_DONE_ATTR = "detection-done";
  private static final String SORTING_ATTR = "sorting";
  private static final String PACKAGE_JSON_TAG = "package-json";

  private final Project myProject;

  // Replacing the configured list drops the cache so the next read re-sorts with these files.
  public void setPackageJsonFilesFromConfiguration(@NotNull List<VirtualFile> packageJsonFilesFromConfiguration) {
    myPackageJsonFileFromConfiguration = packageJsonFilesFromConfiguration;
    mySortedPackageJsonFiles.drop();
  }

  @NotNull
  public static PackageJsonBuildFileManager getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, PackageJsonBuildFileManager.class);
  }

  // Computed on the first getValue after creation or after each drop.
  private final AtomicClearableLazyValue<List<VirtualFile>> mySortedPackageJsonFiles = AtomicClearableLazyValue.create(() ->
    computeAndSortPackageJsonFiles()
  );
  // Null until configured; when null or nothing in it survives sorting,
  // computeAndSortPackageJsonFiles falls back to getBuildfiles.
  private volatile List<VirtualFile> myPackageJsonFileFromConfiguration;

  public PackageJsonBuildFileManager(@NotNull final Project project) {
    super(project, NpmScriptsService.getInstance());
    myProject = project;
    // Any change to the build file set can change both membership and order, so each event only
    // invalidates the cache.
    addListener(new JsbtEventAdapter() {
      @Override
      public void onBuildfileChanged(@NotNull VirtualFile oldBuildfile, @NotNull VirtualFile newBuildfile) {
        mySortedPackageJsonFiles.drop();
      }

      @Override
      public void onBuildfileAdded(@NotNull VirtualFile buildfile) {
        mySortedPackageJsonFiles.drop();
      }

      @Override
      public void onBuildfileRemoved(@NotNull VirtualFile buildfile) {
        mySortedPackageJsonFiles.drop();
      }
    }, project);
  }

  @Nullable
  @Override
  public NpmScriptsStructure getCachedStructure(@NotNull VirtualFile packageJson) {
    return ((NpmScriptsStructure)super.getCachedStructure(packageJson));
  }

  @Override
  protected boolean shouldSaveAllDocumentBeforeFetch() {
    return false;
  }

  @Nullable
  @Override
  public Element getState() {
    Element parent = new Element("package-json-files");
    // Written only when true; loadState reads a missing attribute as false, since
    // Boolean.parseBoolean(null) is false.
    if (isDetectionDone()) {
      parent.setAttribute(DETECTION_DONE_ATTR, Boolean.TRUE.toString());
    }
    parent.setAttribute(SORTING_ATTR, getSortingMode().name());
    // Only paths are saved; loadState rebuilds each structure from its path.
    List<String> paths = ContainerUtil.map(getBuildfiles(), file -> file.getPath());
    JDOMExternalizerUtil.addChildrenWithValueAttribute(parent, PACKAGE_JSON_TAG, paths);
    return parent;
  }

  @Override
  public void loadState(@NotNull Element parent) {
    // Clearing first keeps a repeated load from leaving entries from the previous state.
    clearAllBuildfiles();

    if (Boolean.parseBoolean(parent.getAttributeValue(DETECTION_DONE_ATTR))) {
      setDetectionDone();
    }
    // A missing or unknown sorting name falls back to DEFINITION_ORDER.
    setSortingMode(JsbtSortingMode.findByName(parent.getAttributeValue(SORTING_ATTR), JsbtSortingMode.DEFINITION_ORDER));

    List<String> paths = JDOMExternalizerUtil.getChildrenValueAttributes(parent, PACKAGE_JSON_TAG);
    for (String path : paths) {
      // Empty values and paths that no longer resolve to a valid regular file are skipped.
      if (StringUtil.isNotEmpty(path)) {
        VirtualFile packageJson = LocalFileSystem.getInstance().findFileByPath(path);
        if (packageJson != null && packageJson.isValid() && !packageJson.isDirectory()) {
          addBuildfileStructure(new NpmScriptsStructure(packageJson));
        }
      }
    }
  }

  /**
   * Returns package.json files sorted by the path of their parent directory relative to the project directory.
   * The package.json files from configuration are used if any of them is valid, otherwise the known build files.
   */
  @NotNull
  public List<VirtualFile> getPackageJsonSortedByImportanceDesc() {
    // Only the first entry's validity is checked; if it has gone stale the list is recomputed
    // once, and sort drops invalid files from the new result.
    List<VirtualFile> result = mySortedPackageJsonFiles.getValue();
    VirtualFile first = ContainerUtil.getFirstItem(result);
    if (first != null && !first.isValid()) {
      mySortedPackageJsonFiles.drop();
      return mySortedPackageJsonFiles.getValue();
    }
    return result;
  }

  @NotNull
  private List<VirtualFile> computeAndSortPackageJsonFiles() {
    // Runs under a read action because it reads the virtual file system and project state.
    return ReadAction.compute(() -> {
      List<VirtualFile> files = myPackageJsonFileFromConfiguration;
      if (files != null) {
        List<VirtualFile> result = sort(files);
        if (!result.isEmpty()) {
          return result;
        }
      }
      return sort(getBuildfiles());
    });
  }

  @NotNull
  private List<VirtualFile> sort(@NotNull Collection<VirtualFile> files) {
    // A disposed project gives an empty list, so configured files then fall back to the build
    // files, which also sort to empty.
    if (files.isEmpty() || myProject.isDisposed()) {
      return Collections.emptyList();
    }
    // If no project directory is found, absolute parent paths are compared instead.
    VirtualFile root = ProjectUtil.guessProjectDir(myProject);
    List<Pair<VirtualFile, String>> pairs = ContainerUtil.mapNotNull(files, file -> {
      if (!file.isValid()) {
        return null;
      }
      VirtualFile parent = file.getParent();
      if (parent == null) {
        return null;
      }
      // For root /p and /p/web/app/package.json the key is "web/app"; a file whose relative path
      // cannot be computed is left out.
      String path = root != null ? FileUtil.getRelativePath(root.getPath(), parent.getPath(), '/') : parent.getPath();
      if (path == null) {
        return null;
      }
      return Pair.create(file, path);
    });
    // Plain string order, so "lib" sorts before "lib/x" and "web"; the sort is stable, so files
    // with equal keys keep their input order.
    Collections.sort(pairs, Comparator.comparing(p -> p.second));
    // Drops the path keys, returning files in sorted order.
    return ContainerUtil.map(pairs, p -> p.first);
  }
}
