/*
 * Accepts one file plus any file strictly below an optional types root, and reports a set of root
 * files to start from. The roots combine the file itself, whatever the import resolver passes to a
 * collecting processor, and the types files that the project's config graph cache lists for the
 * types root. The resolver and resolve context are stored only to hand back to callers. Equality
 * and hash use just the file.
 */
package com.intellij.lang.javascript.config;

import com.intellij.lang.javascript.config.graph.JSConfigGraphCache;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.CommonProcessors;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Simple all files include
 */
public class JSSimpleFileInclude implements JSFileInclude {

  @NotNull
  private final VirtualFile myFile;

  @NotNull
  private final JSFileImportsResolver myResolver;

  @Nullable
  private final VirtualFile myTypesRoot;

  @NotNull
  private final JSImportResolveContext myContext;

  public JSSimpleFileInclude(@NotNull VirtualFile file,
                             @NotNull JSFileImportsResolver resolver,
                             @Nullable VirtualFile typesRoot,
                             @NotNull JSImportResolveContext context) {
    myFile = file;
    myResolver = resolver;
    myTypesRoot = typesRoot;
    myContext = context;
  }

  @Override
  public boolean accept(@NotNull VirtualFile file) {
    // The strict ancestor check means the types root directory itself is not accepted, only files
    // below it.
    return myFile.equals(file) || (myTypesRoot != null && VfsUtilCore.isAncestor(myTypesRoot, file, true));
  }

  @Override
  @NotNull
  public Set<VirtualFile> getRootFiles(@NotNull Project project) {
    CommonProcessors.CollectProcessor<VirtualFile> processor = new CommonProcessors.CollectProcessor<>();
    // Results are collected before the branch, so both cases can use them.
    myResolver.processAllFilesInScope(GlobalSearchScope.EMPTY_SCOPE, processor);
    if (myTypesRoot == null) {
      Set<VirtualFile> result = new HashSet<>(processor.getResults());
      result.add(myFile);
      return result;
    } else {
      Set<VirtualFile> typesFiles = JSConfigGraphCache.getService(project).getTypesFiles(myTypesRoot);
      // If the cache lists no types files, the result is only this file and the collected resolver
      // results are dropped; the singleton returned is immutable, unlike the hash sets in the
      // other cases. Example: resolver yields {x.d.ts}, types files empty, giving {file}.
      if (typesFiles.isEmpty()) {
        return Collections.singleton(myFile);
      }
      Set<VirtualFile> result = new HashSet<>();
      result.add(myFile);
      result.addAll(processor.getResults());
      result.addAll(typesFiles);
      return result;
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    JSSimpleFileInclude include = (JSSimpleFileInclude)o;
    // Resolver, types root and context are ignored, so two includes for the same file but
    // different types roots are equal.
    return myFile.equals(include.myFile);
  }

  @NotNull
  public JSFileImportsResolver getImportResolver() {
    return myResolver;
  }

  @NotNull
  public JSImportResolveContext getResolveContext() {
    return myContext;
  }

  @Override
  public int hashCode() {
    return Objects.hash(myFile);
  }
}
