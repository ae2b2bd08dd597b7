/*
 * Checks how node_modules directories are classified and ordered, using a small VirtualFile tree
 * built in memory. Each Node registers itself with its parent on construction, so a tree is built
 * by constructor calls alone, and getPath and getChildren follow those links. The cases cover
 * three rules. Only a directory named exactly node_modules counts. Such a directory belongs to a
 * package only when a package.json file sits beside it. The library snapshot orders a nested
 * node_modules directly after its ancestor.
 */
package com.intellij.javascript.nodejs.library;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class NodeModulesLibraryDirectoriesTest {
  /** A file of a small in-memory tree. */
  private static final class Node extends VirtualFile {
    private final String myName;
    private final Node myParent;
    private final boolean myDirectory;
    /**
     * Filled only by the constructors of child nodes, in creation order.
     */
    private final List<VirtualFile> myChildren = new ArrayList<>();

    Node(@Nullable Node parent, @NotNull String name, boolean directory) {
      myParent = parent;
      myName = name;
      myDirectory = directory;
      // Adding itself to the parent here makes the child visible through getChildren as soon as it
      // is created.
      if (parent != null) parent.myChildren.add(this);
    }

    @Override
    public @NotNull String getName() {
      return myName;
    }

    @Override
    public @NotNull String getPath() {
      // The path is built recursively from the root, which gets a leading slash: root "p" with
      // child "node_modules" gives "/p/node_modules".
      return myParent == null ? "/" + myName : myParent.getPath() + "/" + myName;
    }

    @Override
    public @Nullable VirtualFile getParent() {
      return myParent;
    }

    @Override
    public boolean isDirectory() {
      return myDirectory;
    }

    @Override
    public VirtualFile[] getChildren() {
      // Each call copies the list into a new array.
      return myChildren.toArray(VirtualFile.EMPTY_ARRAY);
    }
  }

  @Test
  void theRegisteredManagerTellsNodeModulesOfAPackageFromThoseOfApplicationCode() {
    Project project = ProjectManager.getInstance().getDefaultProject();
    // Fails when the manager service is not registered for the project.
    assertNotNull(NodeModulesDirectoryManager.getInstance(project));

    // node_modules beside a package.json holds the package's dependencies: a library.
    Node app = new Node(null, "app", true);
    new Node(app, "package.json", false);
    Node deps = new Node(app, "node_modules", true);
    assertTrue(NodeModulesDirectoryManager.isNodeModulesDir(deps));
    assertFalse(NodeModulesDirectoryManager.isForApplicationSourceCode(deps));

    // With no package.json beside it, or a directory of that name, it is application source code.
    Node loose = new Node(null, "loose", true);
    Node looseDeps = new Node(loose, "node_modules", true);
    assertTrue(NodeModulesDirectoryManager.isForApplicationSourceCode(looseDeps));
    Node odd = new Node(null, "odd", true);
    // Here package.json is a directory, which does not make the sibling node_modules a package's
    // dependencies.
    new Node(odd, "package.json", true);
    assertTrue(NodeModulesDirectoryManager.isForApplicationSourceCode(new Node(odd, "node_modules", true)));
  }

  @Test
  void onlyADirectoryNamedNodeModulesCounts() {
    Node root = new Node(null, "p", true);
    // A regular file named node_modules is rejected, and so is a directory whose name only starts
    // with node_modules.
    assertFalse(NodeModulesDirectoryManager.isNodeModulesDir(new Node(root, "node_modules", false)));
    assertFalse(NodeModulesDirectoryManager.isNodeModulesDir(new Node(root, "node_modules2", true)));
  }

  @Test
  void aNestedLibrarySortsRightAfterItsAncestorSoTheWorkspaceScanReachesIt() {
    Node p = new Node(null, "p", true);
    // The input order is p-b's, then p/x's, then p's node_modules. Plain string order would put
    // "/p-b" before "/p/", since '-' sorts below '/', so the expected order shows ancestors
    // grouped with their nested directories.
    List<VirtualFile> dirs = List.of(new Node(new Node(null, "p-b", true), "node_modules", true),
                                     new Node(new Node(p, "x", true), "node_modules", true), new Node(p, "node_modules", true));
    List<String> paths = new ArrayList<>();
    // A new snapshot is built from the list each time, and getLibraryDirs yields its entries in
    // their final order.
    for (NodeModulesLibraryDirectory dir : new NodeModulesLibrariesSnapshot(ProjectManager.getInstance().getDefaultProject(), dirs).getLibraryDirs()) {
      paths.add(dir.getNodeModulesDir().getPath());
    }
    assertEquals(List.of("/p/node_modules", "/p/x/node_modules", "/p-b/node_modules"), paths);
  }
}
