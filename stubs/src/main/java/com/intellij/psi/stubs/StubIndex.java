// Stand-in for the host: the stub indexes; nothing is indexed here.
package com.intellij.psi.stubs;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.List;

public class StubIndex {
  private static final StubIndex ourInstance = new StubIndex();

  public static StubIndex getInstance() {
    return ourInstance;
  }

  public @NotNull <K> Collection<K> getAllKeys(@NotNull StubIndexKey<K, ?> indexKey, @NotNull Project project) {
    return List.of();
  }

  public static @NotNull <K, Psi extends com.intellij.psi.PsiElement> Collection<Psi> getElements(@NotNull StubIndexKey<K, Psi> indexKey, @NotNull K key,
                                                                                  @NotNull Project project, @org.jetbrains.annotations.Nullable com.intellij.psi.search.GlobalSearchScope scope,
                                                                                  @NotNull Class<Psi> requiredClass) {
    return List.of();
  }

  /** As above, with a filter of file ids; nothing is indexed here. */
  public static @NotNull <K, Psi extends com.intellij.psi.PsiElement> Collection<Psi> getElements(@NotNull StubIndexKey<K, Psi> indexKey, K key,
                                                                                  @NotNull Project project, @org.jetbrains.annotations.Nullable com.intellij.psi.search.GlobalSearchScope scope,
                                                                                  @org.jetbrains.annotations.Nullable com.intellij.util.indexing.IdFilter idFilter,
                                                                                  @NotNull Class<Psi> requiredClass) {
    return List.of();
  }

  /** Hands each element of the key to the processor; nothing is indexed here. */
  public <K, Psi extends com.intellij.psi.PsiElement> boolean processElements(@NotNull StubIndexKey<K, Psi> indexKey, K key,
                                                                              @NotNull Project project,
                                                                              @org.jetbrains.annotations.Nullable com.intellij.psi.search.GlobalSearchScope scope,
                                                                              @NotNull Class<Psi> requiredClass,
                                                                              @NotNull com.intellij.util.Processor<? super Psi> processor) {
    return true;
  }

  /** As above, with a filter of file ids; nothing is indexed here. */
  public <K, Psi extends com.intellij.psi.PsiElement> boolean processElements(@NotNull StubIndexKey<K, Psi> indexKey, @NotNull K key,
                                                                              @NotNull Project project,
                                                                              @org.jetbrains.annotations.Nullable com.intellij.psi.search.GlobalSearchScope scope,
                                                                              @org.jetbrains.annotations.Nullable com.intellij.util.indexing.IdFilter idFilter,
                                                                              @NotNull Class<Psi> requiredClass,
                                                                              @NotNull com.intellij.util.Processor<? super Psi> processor) {
    return true;
  }

  /** The files holding the key; nothing is indexed here. */
  public @NotNull <K> java.util.Iterator<com.intellij.openapi.vfs.VirtualFile> getContainingFilesIterator(@NotNull StubIndexKey<K, ?> indexKey, K dataKey,
                                                                                                        @NotNull Project project,
                                                                                                        @NotNull com.intellij.psi.search.GlobalSearchScope scope) {
    return java.util.Collections.emptyIterator();
  }

  /** An upper bound of the number of files holding the key; nothing is indexed here. */
  public <K> int getMaxContainingFileCount(@NotNull StubIndexKey<K, ?> indexKey, K dataKey, @NotNull Project project,
                                           @NotNull com.intellij.psi.search.GlobalSearchScope scope) {
    return 0;
  }

  /** Hands each key of the index in the scope to the processor; nothing is indexed here. */
  public <K> boolean processAllKeys(@NotNull StubIndexKey<K, ?> indexKey, @NotNull com.intellij.util.Processor<? super K> processor,
                                    @NotNull com.intellij.psi.search.GlobalSearchScope scope) {
    return true;
  }

  /** Changes whenever a stub index changes; nothing is indexed here, so it never does. */
  public @NotNull com.intellij.openapi.util.ModificationTracker getStubIndexModificationTracker(@NotNull Project project) {
    return com.intellij.openapi.util.ModificationTracker.NEVER_CHANGED;
  }
}
