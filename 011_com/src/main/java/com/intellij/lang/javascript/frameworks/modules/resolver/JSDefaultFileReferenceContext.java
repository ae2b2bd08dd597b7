/*
 * Holds the settings that resolve one module path. Paths start from the directory of the host's
 * file. Root dirs, base URL and path mappings come from the config only when one is given; without
 * a config they are empty or null and resolution counts as Node-like. The extensions default to
 * JSFileReference.IMPLICIT_EXTENSIONS. Default roots come from a
 * JSSimpleFileReferenceRootsProvider built over this very context, so they see the same settings.
 */
package com.intellij.lang.javascript.frameworks.modules.resolver;

import com.intellij.javascript.JSFileReference;
import com.intellij.javascript.JSModuleBaseReference;
import com.intellij.javascript.nodejs.NodeModuleDirectorySearchProcessor;
import com.intellij.lang.javascript.config.JSConfig;
import com.intellij.lang.javascript.frameworks.modules.JSDirectorySearchProcessor;
import com.intellij.lang.javascript.frameworks.modules.JSModulePathSubstitution;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.util.containers.ContainerUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.Collections;

/**
 * Reference context of a module path written in the host element: paths resolve from the host
 * file's directory, with the roots, base URL and path mappings of the config when there is one,
 * and the given extensions (the JavaScript implicit extensions by default).
 */
public class JSDefaultFileReferenceContext implements JSFileReferenceContext {
  protected final @NotNull String myPath;
  protected final @NotNull PsiElement myContext;
  protected final @Nullable JSConfig myConfig;
  private final String @NotNull [] myExtensions;

  public JSDefaultFileReferenceContext(@NotNull String path, @NotNull PsiElement context, @Nullable JSConfig config) {
    // Callers that give no extensions get the JavaScript implicit ones.
    this(path, context, config, JSFileReference.IMPLICIT_EXTENSIONS);
  }

  public JSDefaultFileReferenceContext(@NotNull String path,
                                       @NotNull PsiElement context,
                                       @Nullable JSConfig config,
                                       String @NotNull [] extensions) {
    myPath = path;
    myContext = context;
    myConfig = config;
    myExtensions = extensions;
  }

  @Override
  public @NotNull VirtualFile contextDirectory() {
    // The original file is used, so a copy of the file resolves from the directory where the real
    // file sits.
    PsiFile file = myContext.getContainingFile().getOriginalFile();
    VirtualFile virtualFile = file.getViewProvider().getVirtualFile();
    VirtualFile parent = virtualFile.getParent();
    // A file with no parent is its own context directory, which keeps the result non-null.
    return parent != null ? parent : virtualFile;
  }

  @Override
  public @NotNull Collection<VirtualFile> getRootDirs() {
    if (myConfig == null) return Collections.emptyList();
    // Root dirs whose item has no virtual file are left out rather than kept as nulls.
    return ContainerUtil.mapNotNull(myConfig.getRootDirs(), PsiFileSystemItem::getVirtualFile);
  }

  @Override
  public @Nullable VirtualFile baseUrl() {
    return myConfig != null ? myConfig.getBaseUrl() : null;
  }

  @Override
  public @NotNull Collection<JSModulePathSubstitution> pathsMappings() {
    return myConfig != null ? myConfig.getPaths() : Collections.emptyList();
  }

  @Override
  public boolean isNodeLikeResolution() {
    // With no config, Node-style resolution is assumed; with a config, the config decides.
    return myConfig == null || myConfig.isNodeResolution();
  }

  @Override
  public String @NotNull [] getImplicitExtensions() {
    return myExtensions;
  }

  @Override
  public int getReferencesWeight() {
    return JSModuleBaseReference.ModuleTypes.DEFAULT.weight();
  }

  @Override
  public @NotNull Condition<? super PsiFileSystemItem> getReferenceCompletionFilter() {
    // Every file and folder passes, so completion here also offers .d.ts files, unlike
    // JSDefaultFileReferenceCompletionFilter.
    return Conditions.alwaysTrue();
  }

  @Override
  public @NotNull JSDirectorySearchProcessor getNodeModuleSearchProcessor() {
    return NodeModuleDirectorySearchProcessor.PROCESSOR;
  }

  @Override
  public @NotNull Collection<VirtualFile> getDefaultRoots(@NotNull Project project, @NotNull String moduleName, @NotNull VirtualFile contextFile) {
    // A new provider over this context is made on each call; nothing is kept between calls.
    return new JSSimpleFileReferenceRootsProvider(this).getDefaultRoots(project, moduleName, contextFile);
  }
}
