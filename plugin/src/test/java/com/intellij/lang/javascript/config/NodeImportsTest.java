/*
 * Checks JSImportSimpleResolveContextImpl on a small in-memory file tree: its context directory,
 * the default roots it gives for package and relative names, and its equality. The tree is built
 * from TestFile nodes that register themselves with their parents, so the fields, declared in
 * order, form /node_modules, /project/node_modules and /project/src/main.js.
 */
package com.intellij.lang.javascript.config;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.VirtualFile;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

/** Module resolution settings of a plain JavaScript file (node-like resolution from the file). */
class NodeImportsTest {
  /**
   * The declaration order matters, because each parent must exist before its children are created.
   */
  private final TestFile root = new TestFile("", null, true);
  private final TestFile rootModules = new TestFile("node_modules", root, true);
  private final TestFile project = new TestFile("project", root, true);
  private final TestFile projectModules = new TestFile("node_modules", project, true);
  private final TestFile src = new TestFile("src", project, true);
  private final TestFile main = new TestFile("main.js", src, false);

  @Test
  void aFileResolvesPackageNamesFromEachNodeModulesFolderUpAndRelativeNamesFromItsDirectory() {
    JSImportResolveContext context = new JSImportSimpleResolveContextImpl(main);
    Project p = ProjectManager.getInstance().getDefaultProject();

    assertEquals(src, context.contextDirectory());
    // Package names get each node_modules folder from the file upward, nearest first. src has
    // none, so the list starts at /project/node_modules.
    assertEquals(List.of(projectModules, rootModules), List.copyOf(context.getRootsProvider().getDefaultRoots(p, "lodash", main)));
    assertEquals(List.of(src), List.copyOf(context.getRootsProvider().getDefaultRoots(p, "./util", main)));
    // A name that leads out of src with .. still gets only src as its root.
    assertEquals(List.of(src), List.copyOf(context.getRootsProvider().getDefaultRoots(p, "../lib/a", main)));
  }

  @Test
  void contextsAreEqualByTheirBaseFileOnly() {
    assertEquals(new JSImportSimpleResolveContextImpl(main), new JSImportSimpleResolveContextImpl(main));
    assertEquals(new JSImportSimpleResolveContextImpl(main).hashCode(), new JSImportSimpleResolveContextImpl(main).hashCode());
    assertNotEquals(new JSImportSimpleResolveContextImpl(main), new JSImportSimpleResolveContextImpl(src));
  }

  /** A file of the test: a directory holds the files made in it. */
  private static final class TestFile extends VirtualFile {
    private final String myName;
    private final TestFile myParent;
    private final boolean myDirectory;
    private final List<VirtualFile> myChildren = new ArrayList<>();

    private TestFile(String name, TestFile parent, boolean directory) {
      myName = name;
      myParent = parent;
      myDirectory = directory;
      // A child adds itself to its parent's list, so getChildren shows the files in the order they
      // were created.
      if (parent != null) parent.myChildren.add(this);
    }

    @Override
    public String getName() {
      return myName;
    }

    @Override
    public String getPath() {
      // The root's path is '/', and its trailing slash is stripped before joining. A child of the
      // root is therefore /project rather than //project, and the level below is /project/src.
      return myParent == null ? "/" : myParent.getPath().replaceAll("/$", "") + "/" + myName;
    }

    @Override
    public VirtualFile getParent() {
      return myParent;
    }

    @Override
    public VirtualFile[] getChildren() {
      return myChildren.toArray(VirtualFile[]::new);
    }

    @Override
    public boolean isDirectory() {
      return myDirectory;
    }
  }
}
