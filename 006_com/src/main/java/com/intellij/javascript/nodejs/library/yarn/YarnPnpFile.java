/*
 * Tracks one Yarn PnP file of a project, caching its loaded dependency tree and a display library
 * name, and turns them into a synthetic library. refresh reloads both off the UI thread and
 * reports whether anything changed. createLibrary then builds the library from the cached tree's
 * resolved roots, and returns null until both the tree and the name exist.
 */
package com.intellij.javascript.nodejs.library.yarn;

import com.intellij.execution.ExecutionException;
import com.intellij.lang.javascript.buildTools.base.JsbtUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.PathUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class YarnPnpFile {
  private static final Logger LOG = Logger.getInstance(YarnPnpFile.class);
  private final @NotNull VirtualFile myPnpFile;
  private final @NotNull Project myProject;
  /**
   * Volatile so that a tree written by refresh on a background thread is seen by readers on other
   * threads; null until a load succeeds.
   */
  private volatile YarnPnpDependencyTree myDependencyTree;
  private final AtomicBoolean myRefreshing = new AtomicBoolean(false);
  private String myLibraryName = null;

  YarnPnpFile(@NotNull VirtualFile pnpJsFile, @NotNull Project project) {
    myPnpFile = pnpJsFile;
    myProject = project;
  }

  boolean refresh() {
    // The tree load runs an external process, so it must not block the UI thread or run while a
    // read lock is held.
    LOG.assertTrue(!ApplicationManager.getApplication().isDispatchThread(), "Shouldn't be invoked in EDT");
    LOG.assertTrue(!ApplicationManager.getApplication().isReadAccessAllowed(), "Shouldn't be invoked under read action");
    // Only one refresh runs at a time; a concurrent call returns false at once without waiting for
    // the running one.
    if (myRefreshing.compareAndSet(false, true)) {
      YarnPnpDependencyTree newDependencyTree = loadDependencyTree();
      String oldLibraryName = myLibraryName;
      ReadAction.run(() -> {
        myLibraryName = calcLibraryName();
      });
      YarnPnpDependencyTree oldDependencyTree = myDependencyTree;
      // A failed load yields null, which replaces a previously loaded tree.
      if (!Objects.equals(oldDependencyTree, newDependencyTree)) {
        myDependencyTree = newDependencyTree;
      }
      myRefreshing.set(false);
      // True when either the library name or the tree differs, with trees compared by their deps
      // and virtual flag.
      return !Objects.equals(oldLibraryName, myLibraryName) ||
             !Objects.equals(oldDependencyTree, newDependencyTree);
    }
    return false;
  }

  private @Nullable YarnPnpDependencyTree loadDependencyTree() {
    try {
      return YarnPnpDependencyTreeLoader.load(myProject, myPnpFile);
    }
    catch (ExecutionException e) {
      LOG.info(e);
    }
    catch (Throwable t) {
      LOG.error(t);
    }
    return null;
  }

  public @NotNull VirtualFile getPnpFile() {
    return myPnpFile;
  }

  @Nullable
  YarnPnpDependencyTree getDependencyTree() {
    return myDependencyTree;
  }

  public @Nullable String getLibraryName() {
    return myLibraryName;
  }

  void setDependencyTree(@NotNull YarnPnpDependencyTree tree) {
    myDependencyTree = tree;
  }

  void setLibraryName(@Nullable String libraryName) {
    myLibraryName = libraryName;
  }

  private @NotNull String calcLibraryName() {
    // Example: a relative path web/.pnp.cjs gives parent web and the name Dependencies from
    // web/package.json; a file at the root gives an empty parent and Dependencies from
    // package.json.
    String parentDirPath = PathUtil.getParentPath(JsbtUtil.getRelativePath(myProject, myPnpFile, false));
    if (!parentDirPath.isEmpty()) {
      parentDirPath += "/";
    }
    return "Dependencies from " + parentDirPath + "package.json";
  }

  public @Nullable YarnPnpSyntheticLibrary createLibrary() {
    YarnPnpDependencyTree tree = getDependencyTree();
    if (tree == null || myLibraryName == null) {
      return null;
    }
    List<VirtualFile> roots = new ArrayList<>();
    // Reading the resolved tree computes it on first use, under a read action; dependencies
    // without a root are left out.
    for (YarnPnpResolvedDependencyTree.ResolvedDependency dependency : tree.getResolvedDependencyTree().getResolvedDependencies()) {
      ContainerUtil.addIfNotNull(roots, dependency.getDependencyRoot());
    }
    return new YarnPnpSyntheticLibrary(this, roots);
  }
}
