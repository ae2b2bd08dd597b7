package com.intellij.lang.typescript.tsconfig;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import java.util.Collections;

import static org.junit.jupiter.api.Assertions.*;

/** The import structure of a TypeScript file no config covers: the file alone is its root and its only included file. */
class TypeScriptFileImportsImplTest {
  private final Project project = ProjectManager.getInstance().getDefaultProject();

  @Test
  void fileWithoutConfigIsItsOwnRoot() {
    VirtualFile dir = new PathFile("/p/src", null);
    VirtualFile a = new PathFile("/p/src/a.ts", dir);
    TypeScriptFileImportsImpl imports = new TypeScriptFileImportsImpl(project, a);
    assertEquals(Collections.singleton(a), imports.getRootFiles());
    assertTrue(imports.includesInPattern(a));
    assertFalse(imports.includesInPattern(new PathFile("/p/src/b.ts", dir)));
  }

  @Test
  void equalOnlyForTheSameFile() {
    VirtualFile dir = new PathFile("/p/src", null);
    TypeScriptFileImportsImpl a = new TypeScriptFileImportsImpl(project, new PathFile("/p/src/a.ts", dir));
    assertEquals(a, new TypeScriptFileImportsImpl(project, new PathFile("/p/src/a.ts", dir)));
    assertEquals(a.hashCode(), new TypeScriptFileImportsImpl(project, new PathFile("/p/src/a.ts", dir)).hashCode());
    // Same folder (so the same resolve context), other file: not equal.
    assertNotEquals(a, new TypeScriptFileImportsImpl(project, new PathFile("/p/src/b.ts", dir)));
  }

  /** A virtual file known by its path, equal to another with the same path. */
  private static final class PathFile extends VirtualFile {
    private final String myPath;
    private final VirtualFile myParent;

    PathFile(String path, VirtualFile parent) {
      myPath = path;
      myParent = parent;
    }

    @NotNull @Override public String getName() { return myPath.substring(myPath.lastIndexOf('/') + 1); }
    @NotNull @Override public String getPath() { return myPath; }
    @Override public VirtualFile getParent() { return myParent; }
    @Override public boolean isDirectory() { return myParent == null; }
    @Override public boolean equals(Object o) { return o instanceof PathFile && ((PathFile)o).myPath.equals(myPath); }
    @Override public int hashCode() { return myPath.hashCode(); }
  }
}
