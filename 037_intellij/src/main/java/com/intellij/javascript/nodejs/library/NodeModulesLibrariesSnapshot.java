package com.intellij.javascript.nodejs.library;

import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectLocator;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Library directories for a fixed set of node_modules dirs, with workspace roots linked at
 * construction. Lookups are keyed by the node_modules dir itself.
 */
public class NodeModulesLibrariesSnapshot {

  private static final Logger LOG = Logger.getInstance(NodeModulesLibrariesSnapshot.class);

  private final List<NodeModulesLibraryDirectory> myLibraryDirs;
  /**
   * @see #findLibraryName(VirtualFile)
   * @see #findLibraryDir(VirtualFile)
   */
  private final Map<VirtualFile, NodeModulesLibraryDirectory> myMap;

  public NodeModulesLibrariesSnapshot(@NotNull Project project, @NotNull Collection<VirtualFile> nodeModulesDirs) {
    // Works on a copy, so later changes to the caller's collection do not affect the result.
    Collection<VirtualFile> copy = ContainerUtil.newArrayList(nodeModulesDirs);
    List<DirectoryWrapper> helpers = ContainerUtil.newArrayListWithCapacity(copy.size());

    ReadAction.run(() -> {
      // Content roots are collected only if some directory cannot be named relative to the project
      // base dir.
      NotNullLazyValue<Set<VirtualFile>> contentRoots = NotNullLazyValue.createValue(
        () -> ContainerUtil.newHashSet(ProjectRootManager.getInstance(project).getContentRoots())
      );

      for (VirtualFile dir : copy) {
        if (dir.isValid()) {
          String name = buildLibraryName(project, dir, contentRoots);
          NodeModulesLibraryDirectory libraryDir = new NodeModulesLibraryDirectory(project, dir, name);

          helpers.add(new DirectoryWrapper(libraryDir, project));
        } else {
          LOG.warn("Filtering out invalid library node_modules: " + dir.getPath());
        }
      }

      // Sorting by root path puts each root before the paths under it, so only later entries can
      // be its workspace members.
      Collections.sort(helpers);

      for (int i = 0; i < helpers.size(); i++) {
        for (int j = i + 1; j < helpers.size(); j++) {
          DirectoryWrapper root = helpers.get(i);
          DirectoryWrapper child = helpers.get(j);

          if (root.isAncestorOf(child)) {
            if (root.matchesChildWorkspace(child)) {
              child.myDirectory.setWorkspaceRoot(root.myDirectory);
            }
          } else {
            // The scan for this root stops at the first later entry that is not under it.
            break;
          }
        }
      }
    });

    myLibraryDirs = ContainerUtil.map(helpers, h -> h.myDirectory);
    myMap = ContainerUtil.newMapFromValues(
      myLibraryDirs.iterator(), NodeModulesLibraryDirectory::getNodeModulesDir
    );
  }

  @NotNull
  public List<NodeModulesLibraryDirectory> getLibraryDirs() {
    return myLibraryDirs;
  }

  @Nullable
  public String findLibraryName(@NotNull VirtualFile nodeModulesDir) {
    NodeModulesLibraryDirectory directory = myMap.get(nodeModulesDir);
    return directory != null ? directory.getLibraryName() : null;
  }

  @Nullable
  public NodeModulesLibraryDirectory findLibraryDir(@NotNull VirtualFile nodeModulesDir) {
    return myMap.get(nodeModulesDir);
  }

  public void onFileCreatedOrDeleted(@NotNull VirtualFile file) {
    NodeModulesLibraryDirectory d = findNodeModulesDirectoryByTopLevelDependentFile(file);
    if (d != null) {
      d.invalidateRoots();
    }
  }

  /**
   * A changed package.json may own a node_modules dir or sit inside a dependency under one, so
   * both lookups can invalidate roots.
   */
  public void onPackageJsonFileChanged(@NotNull VirtualFile packageJson) {
    VirtualFile nodeModulesDir = NodeModuleUtil.findNodeModulesByPackageJson(packageJson);
    if (nodeModulesDir != null) {
      NodeModulesLibraryDirectory directory = myMap.get(nodeModulesDir);
      if (directory != null) {
        directory.invalidateRoots();
      }
    }
    NodeModulesLibraryDirectory d = findNodeModulesDirectoryByTopLevelDependentFile(packageJson);
    if (d != null) {
      d.invalidateRoots();
    }
  }

  @Nullable
  NodeModulesLibraryDirectory findNodeModulesDirectoryByTopLevelDependentFile(@NotNull VirtualFile file) {
    // checks the file's directory and at most two of its ancestors
    int steps = 3;
    // For node_modules/@scope/pkg/package.json the checked dirs are pkg, @scope and node_modules,
    // so scoped packages are reached too.
    for (VirtualFile dir = file.isDirectory() ? file : file.getParent();
         steps > 0 && dir != null;
         dir = dir.getParent(), steps--) {
      NodeModulesLibraryDirectory directory = myMap.get(dir);
      if (directory != null) {
        return directory;
      }
    }
    return null;
  }

  @NotNull
  private static String buildLibraryName(
    @NotNull Project project,
    @NotNull VirtualFile nodeModulesDir,
    @NotNull NotNullLazyValue<Set<VirtualFile>> contentRoots
  ) {
    // Naming falls back in order: relative to the project base dir, then the nearest content root,
    // then the dir's own parent with a ".../" prefix, then a constant.
    VirtualFile baseDir = project.getBaseDir();
    if (baseDir != null) {
      // With base "/work/proj", "/work/proj/web/node_modules" is named "proj/web/node_modules".
      String relativePath = buildRelativeName(nodeModulesDir, baseDir, false);

      if (relativePath != null) {
        return relativePath;
      }
    }

    VirtualFile contentRoot = findContentRoot(nodeModulesDir, contentRoots.getValue());

    if (contentRoot != null) {
      String relativePath = buildRelativeName(nodeModulesDir, contentRoot, false);

      if (relativePath != null) {
        return relativePath;
      }

      LOG.error("Failed to buildRelativeName(" + nodeModulesDir.getPath() + ", " + contentRoot.getPath() + ")");
    }

    LOG.warn("Cannot generate library name for " + nodeModulesDir.getPath());

    String result = buildRelativeName(nodeModulesDir, nodeModulesDir, true);

    if (result != null) {
      return result;
    }

    LOG.error("Failed to build relative name to itself: " + nodeModulesDir.getPath());

    return "unknown_node_modules";
  }

  @Nullable
  private static String buildRelativeName(@NotNull VirtualFile nodeModulesDir,
                                          @NotNull VirtualFile root,
                                          boolean prependEllipses) {
    // Relative to itself, the parent is used instead, so the name keeps the dir's own name, e.g.
    // ".../proj/node_modules". A dir without a parent is named by its full path.
    if (nodeModulesDir.equals(root)) {
      VirtualFile parentRoot = root.getParent();

      if (parentRoot == null) {
        return nodeModulesDir.getPath();
      }

      root = parentRoot;
    }

    String relativePath = VfsUtilCore.getRelativePath(nodeModulesDir, root, '/');

    // Null means nodeModulesDir is not under root.
    if (relativePath != null) {
      String path = root.getName() + '/' + relativePath;

      return prependEllipses ? (".../" + path) : path;
    }

    return null;
  }

  @Nullable
  private static VirtualFile findContentRoot(@NotNull VirtualFile file, @NotNull Set<VirtualFile> contentRoots) {
    VirtualFile f = file;

    // Returns the nearest enclosing content root, counting the file itself.
    while (f != null) {
      if (contentRoots.contains(f)) {
        return f;
      }
      f = f.getParent();
    }
    return null;
  }

  /**
   * Pairs a library directory with the folder holding its node_modules, for sorting and workspace
   * matching.
   */
  private static class DirectoryWrapper implements Comparable<DirectoryWrapper> {

    private final NodeModulesLibraryDirectory myDirectory;
    private final VirtualFile myRoot;
    private final String myRootPath;
    private final Project myProject;

    @Nullable
    private List<PathMatcher> myWorkspaceMatchers;
    @Nullable
    private DirectoryWrapper myWorkspaceRootWrapper;

    public DirectoryWrapper(@NotNull NodeModulesLibraryDirectory directory, @NotNull Project project) {
      myDirectory = directory;
      myProject = project;
      myRoot = directory.getNodeModulesDir().getParent();
      // A node_modules dir without a parent gets an empty root path.
      myRootPath = myRoot != null ? myRoot.getPath() : "";
    }

    @NotNull
    private List<PathMatcher> getWorkspaceMatchers() {
      List<PathMatcher> workspaceMatchers = this.myWorkspaceMatchers;

      // Matchers are built once from the package.json workspaces and then reused, so later edits
      // to package.json are not seen by this wrapper.
      if (workspaceMatchers == null) {
        PackageJsonData data = getPackageJsonData();
        List<String> workspaces = data != null ? data.getWorkspaces() : Collections.emptyList();

        workspaceMatchers = ContainerUtil.map(
          workspaces, workspace -> FileSystems.getDefault().getPathMatcher("glob:" + workspace)
        );

        this.myWorkspaceMatchers = workspaceMatchers;
      }

      return workspaceMatchers;
    }

    @Nullable
    private PackageJsonData getPackageJsonData() {
      VirtualFile packageJson = myRoot != null ? PackageJsonUtil.findChildPackageJsonFile(myRoot) : null;

      if (packageJson == null) {
        return null;
      }

      // The package.json data is read with myProject as the preferred project for the file.
      return ProjectLocator.computeWithPreferredProject(packageJson, myProject, () -> {
        return PackageJsonData.getOrCreate(packageJson);
      });
    }

    private boolean isAncestorOf(@NotNull DirectoryWrapper child) {
      // The '/' check keeps "/a" from counting as an ancestor of "/ab".
      return child.myRootPath.startsWith(myRootPath) &&
             child.myRootPath.length() > myRootPath.length() &&
             child.myRootPath.charAt(myRootPath.length()) == '/';
    }

    private boolean matchesChildWorkspace(@NotNull DirectoryWrapper child) {
      List<PathMatcher> matchers = getWorkspaceMatchers();

      if (matchers.isEmpty()) {
        return false;
      }

      String relativePath = child.myRootPath.substring(myRootPath.length() + 1);
      Path path = Paths.get(relativePath);

      for (PathMatcher matcher : matchers) {
        if (matcher.matches(path)) {
          return true;
        }
      }

      return false;
    }

    private void setWorkspaceRoot(@NotNull DirectoryWrapper workspaceRootHelper) {
      myWorkspaceRootWrapper = workspaceRootHelper;
    }

    @Override
    public int compareTo(@NotNull DirectoryWrapper w) {
      return myRootPath.replace('/', '\u0000').compareTo(w.myRootPath.replace('/', '\u0000'));
    }
  }
}
