/*
 * Resolves imports for one base file with fixed node-style settings: lookups start from the file's
 * parent directory and search module directories with the node-modules processor. No root dirs,
 * base URL, path mappings or module suffixes are supplied, and symlinks are not preserved. The
 * roots provider is built once in the constructor from an overridable factory that receives this
 * context. Equality and hash depend only on the base file.
 */
package com.intellij.lang.javascript.config;

import com.intellij.javascript.nodejs.NodeModuleDirectorySearchProcessor;
import com.intellij.lang.javascript.frameworks.modules.JSDirectorySearchProcessor;
import com.intellij.lang.javascript.frameworks.modules.JSModulePathSubstitution;
import com.intellij.lang.javascript.frameworks.modules.resolver.JSSimpleFileReferenceRootsProvider;
import com.intellij.lang.javascript.modules.JSFileResolveRootsProvider;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Import/Require/Resolve global context.
 * It's based on 'nodejs' semantics.
 */
public class JSImportSimpleResolveContextImpl implements JSImportResolveContext {

  @NotNull
  private final VirtualFile myBaseFile;

  @NotNull
  private final JSFileResolveRootsProvider myRootsProvider;

  public JSImportSimpleResolveContextImpl(@NotNull VirtualFile baseFile) {
    // The base file must be assigned before the factory runs, because the provider receives this
    // context and may ask it for the context directory.
    myBaseFile = baseFile;
    myRootsProvider = createProvider();
  }

  @NotNull
  protected JSFileResolveRootsProvider createProvider() {
    return new JSSimpleFileReferenceRootsProvider(this);
  }

  @Override
  @NotNull
  public Collection<VirtualFile> getRootDirs() {
    return ContainerUtil.emptyList();
  }

  @Override
  @Nullable
  public VirtualFile baseUrl() {
    return null;
  }

  @NotNull
  @Override
  public VirtualFile contextDirectory() {
    // For base file /a/b/c.js this yields /a/b; a file with no parent, such as a filesystem root,
    // is used as its own directory.
    VirtualFile parent = myBaseFile.getParent();
    return parent != null ? parent : myBaseFile;
  }

  @NotNull
  @Override
  public Collection<JSModulePathSubstitution> pathsMappings() {
    return ContainerUtil.emptyList();
  }

  @Override
  public boolean isNodeLikeResolution() {
    return true;
  }

  @Override
  @NotNull
  public Collection<String> getModuleSuffixes() {
    return Collections.emptyList();
  }

  @Override
  public boolean preserveSymlinks() {
    return false;
  }

  @Override
  @NotNull
  public JSDirectorySearchProcessor getNodeModuleSearchProcessor() {
    return NodeModuleDirectorySearchProcessor.PROCESSOR;
  }

  @Override
  @NotNull
  public JSFileResolveRootsProvider getRootsProvider() {
    return myRootsProvider;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Comparing exact classes keeps a subclass from ever equaling this class, even for the same
    // base file.
    if (o == null || getClass() != o.getClass()) return false;
    JSImportSimpleResolveContextImpl context = (JSImportSimpleResolveContextImpl)o;
    return myBaseFile.equals(context.myBaseFile);
  }

  @Override
  public int hashCode() {
    return myBaseFile.hashCode();
  }
}
