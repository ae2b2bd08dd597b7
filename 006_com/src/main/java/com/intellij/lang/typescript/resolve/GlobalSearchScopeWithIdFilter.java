package com.intellij.lang.typescript.resolve;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileWithId;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.DelegatingGlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.indexing.IdFilter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A search scope that also carries an {@link IdFilter} for index lookups: the ids of the files it is
 * limited to, or none (no extra filtering) when it only wraps another scope.
 */
public class GlobalSearchScopeWithIdFilter extends DelegatingGlobalSearchScope {
  private final @Nullable Set<VirtualFile> myFiles;
  private final @Nullable IdFilter myFilter;

  public GlobalSearchScopeWithIdFilter(@NotNull GlobalSearchScope scope) {
    super(scope);
    myFiles = null;
    myFilter = null;
  }

  /** The scope's files that are among {@code files}. */
  public GlobalSearchScopeWithIdFilter(@NotNull GlobalSearchScope scope, @NotNull Collection<? extends VirtualFile> files) {
    super(scope);
    myFiles = new HashSet<>(files);
    myFilter = createFilter(myFiles);
  }

  /** The given file alone. */
  public GlobalSearchScopeWithIdFilter(@NotNull PsiFile file) {
    this(GlobalSearchScope.fileScope(file),
         file.getVirtualFile() == null ? Collections.emptySet() : Collections.singleton(file.getVirtualFile()));
  }

  private static IdFilter createFilter(@NotNull Set<VirtualFile> files) {
    Set<Integer> ids = new HashSet<>();
    for (VirtualFile file : files) {
      if (file instanceof VirtualFileWithId) ids.add(((VirtualFileWithId)file).getId());
    }
    return new IdFilter() {
      @Override
      public boolean containsFileId(int id) {
        return ids.contains(id);
      }
    };
  }

  @Override
  public boolean contains(@NotNull VirtualFile file) {
    return (myFiles == null || myFiles.contains(file)) && super.contains(file);
  }

  public @Nullable IdFilter getFilter() {
    return myFilter;
  }
}
