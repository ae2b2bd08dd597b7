/*
 * Checks the imports structure that JSFileImportsFactory.createFileScopeImports builds for a
 * single file in the default project: which files its pattern includes, and that structures made
 * for the same file are equal with equal hash codes. The files form an in-memory tree,
 * /node_modules/@types/index.d.ts beside /src/main.ts and /src/other.ts, built from TestFile nodes
 * that register themselves with their parents.
 */
package com.intellij.lang.javascript.config;

import com.intellij.lang.typescript.tsconfig.JSFileImportsFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The include of a file no config covers: what it accepts, and when two import structures built on it are the same. */
public class TypeScriptFileIncludeTest {
  private final Project project = ProjectManager.getInstance().getDefaultProject();
  /**
   * Parents are declared before children, since each node adds itself to its parent on
   * construction.
   */
  private final TestFile root = new TestFile("", null, true);
  private final TestFile nodeModules = new TestFile("node_modules", root, true);
  private final TestFile types = new TestFile("@types", nodeModules, true);
  private final TestFile typesIndex = new TestFile("index.d.ts", types, false);
  private final TestFile src = new TestFile("src", root, true);
  private final TestFile main = new TestFile("main.ts", src, false);
  private final TestFile other = new TestFile("other.ts", src, false);

  @Test
  void theFileAndWhatLiesUnderItsTypesFolderAreIncludedButNotTheTypesFolderItself() {
    JSFileImports imports = JSFileImportsFactory.createFileScopeImports(project, main);

    assertTrue(imports.includesInPattern(main));
    // A file below node_modules/@types is included even though it is not the base file.
    assertTrue(imports.includesInPattern(typesIndex));
    // The @types directory itself is not included, and neither is a sibling of main in src.
    assertFalse(imports.includesInPattern(types));
    assertFalse(imports.includesInPattern(other));
  }

  @Test
  void structuresOfTheSameFileAreEqualAndOfAnotherFileAreNot() {
    JSFileImports imports = JSFileImportsFactory.createFileScopeImports(project, main);

    assertEquals(imports, JSFileImportsFactory.createFileScopeImports(project, main));
    assertEquals(imports.hashCode(), JSFileImportsFactory.createFileScopeImports(project, main).hashCode());
    // A structure for other.ts, which lies in the same directory as main.ts, is still not equal.
    assertNotEquals(imports, JSFileImportsFactory.createFileScopeImports(project, other));
  }

  /** A file of the test: a directory holds the files made in it. */
  public static final class TestFile extends VirtualFile {
    private final String myName;
    private final TestFile myParent;
    private final boolean myDirectory;
    private final List<VirtualFile> myChildren = new ArrayList<>();

    public TestFile(String name, TestFile parent, boolean directory) {
      myName = name;
      myParent = parent;
      myDirectory = directory;
      // The children are listed in creation order.
      if (parent != null) parent.myChildren.add(this);
    }

    @Override
    public @NotNull String getName() {
      return myName;
    }

    @Override
    public @NotNull String getPath() {
      // The trailing slash is stripped from the parent path, so the root '/' gives /src, and below
      // that /src/main.ts.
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
