/*
 * Builds small in-memory directory trees from Node objects and checks TypesGlobalPathMapping: a
 * module is accepted only when its node_modules structure sits under the types directory forced as
 * the global one, and for a using element the mapped module is the named folder under
 * node_modules/@types above its file. The forced directory holds only until its Disposable is
 * disposed, so the first test disposes it in a finally block.
 */
package com.intellij.lang.typescript.psi;

import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.typescript.library.download.TypeScriptDefinitionFilesDirectory;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A declaration of the globally downloaded type definitions maps to the same module's definitions in the node_modules
 * closest above the file it is used from.
 */
class CoreTypesGlobalTest {
  /** A file of a small in-memory tree. */
  private static final class Node extends VirtualFile {
    private final String myName;
    private final Node myParent;
    private final boolean myDirectory;
    /**
     * Children are added by each child's constructor, so a tree is built by nesting constructor
     * calls and getChildren lists every node created with this parent.
     */
    private final List<VirtualFile> myChildren = new ArrayList<>();

    Node(@Nullable Node parent, @NotNull String name, boolean directory) {
      myParent = parent;
      myName = name;
      myDirectory = directory;
      // A root passes a null parent and registers with no one.
      if (parent != null) parent.myChildren.add(this);
    }

    @Override
    public @NotNull String getName() {
      return myName;
    }

    @Override
    public @NotNull String getPath() {
      // Names are joined from the root down with a leading slash, e.g. app, node_modules, @types
      // gives /app/node_modules/@types.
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
      // toArray returns a new array each call, so changing the result does not change the tree.
      return myChildren.toArray(VirtualFile.EMPTY_ARRAY);
    }
  }

  /**
   * An element with an empty answer map, shared by every getMappedModules call below.
   */
  private static final JSQualifiedNamedElement ELEMENT = TestElements.of(JSQualifiedNamedElement.class, Map.of());

  /**
   * Wraps the virtual file in a PsiFile and an element inside it, the chain through which the
   * mapping reaches the using file's location.
   */
  private static PsiElement usedFrom(VirtualFile file) {
    PsiFile psiFile = TestElements.of(PsiFile.class, Map.of("getVirtualFile", file));
    return TestElements.of(PsiElement.class, Map.of("getContainingFile", psiFile));
  }

  @Test
  void onlyModulesCountedFromTheGlobalTypesDirectoryAreMapped() {
    // globalTypes is /typings/node_modules/@types and localTypes is /app/node_modules/@types; only
    // the first is forced as the global directory.
    Node globalTypes = new Node(new Node(new Node(null, "typings", true), "node_modules", true), "@types", true);
    Node localTypes = new Node(new Node(new Node(null, "app", true), "node_modules", true), "@types", true);
    Disposable disposable = Disposer.newDisposable();
    TypeScriptDefinitionFilesDirectory.forceTypesDirectory(disposable, globalTypes);
    try {
      TypesGlobalPathMapping mapping = new TypesGlobalPathMapping();
      assertTrue(mapping.isAvailable("lodash", new NodeModuleUtil.NodeModuleStructure(new Node(globalTypes, "lodash", true), globalTypes)));
      assertFalse(mapping.isAvailable("lodash", new NodeModuleUtil.NodeModuleStructure(new Node(localTypes, "lodash", true), localTypes)));
    }
    finally {
      // Disposing undoes forceTypesDirectory, so the forced directory does not carry over into
      // other tests.
      Disposer.dispose(disposable);
    }
  }

  @Test
  void theModuleIsTheTypesFolderOfTheClosestNodeModulesAboveTheUsingFile() {
    Node app = new Node(null, "app", true);
    Node lodash = new Node(new Node(new Node(app, "node_modules", true), "@types", true), "lodash", true);
    Node source = new Node(new Node(app, "src", true), "main.ts", false);
    // The structure's second argument is lodash's parent, the @types folder.
    NodeModuleUtil.NodeModuleStructure structure = new NodeModuleUtil.NodeModuleStructure(lodash, lodash.getParent());

    TypeScriptDeclarationModulePathMapping mapping = new TypesGlobalPathMapping();
    assertSame(lodash, mapping.getMappedModules("lodash", structure, ELEMENT, usedFrom(source)));
    // No such module there, or no node_modules above the file at all: nothing.
    assertNull(mapping.getMappedModules("react", structure, ELEMENT, usedFrom(source)));
    assertNull(mapping.getMappedModules("lodash", structure, ELEMENT, usedFrom(new Node(new Node(null, "other", true), "a.ts", false))));
    // A null using element also yields null.
    assertNull(mapping.getMappedModules("lodash", structure, ELEMENT, null));
  }
}
