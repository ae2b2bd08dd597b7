// Stand-in for the host: the file-based index service; this host indexes nothing.
package com.intellij.util.indexing;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class FileBasedIndex {
  private static final FileBasedIndex INSTANCE = new FileBasedIndex();

  /** Counts the changes of one index; nothing is indexed here. */
  public long getIndexModificationStamp(@org.jetbrains.annotations.NotNull ID<?, ?> indexId,
                                        @org.jetbrains.annotations.NotNull com.intellij.openapi.project.Project project) {
    return 0;
  }

  public static @org.jetbrains.annotations.NotNull FileBasedIndex getInstance() {
    return INSTANCE;
  }

  /** Marks whether the files under the symbolic link are indexed (nothing is indexed here). */
  public void setSymlinkIndexingStatus(@org.jetbrains.annotations.NotNull com.intellij.openapi.vfs.VirtualFile file, boolean indexed) {
  }

  /** The value a single-entry index holds for the file; none here. */
  public <V> @org.jetbrains.annotations.Nullable V getSingleEntryIndexData(@org.jetbrains.annotations.NotNull ID<Integer, V> id,
                                                                           @org.jetbrains.annotations.NotNull VirtualFile file,
                                                                           @org.jetbrains.annotations.NotNull Project project) {
    return null;
  }

  /** Which files an index reads. */
  @FunctionalInterface
  public interface InputFilter {
    boolean acceptInput(@org.jetbrains.annotations.NotNull VirtualFile file);
  }

  /** The file being indexed on this thread; nothing is indexed here. */
  public @org.jetbrains.annotations.Nullable VirtualFile getFileBeingCurrentlyIndexed() {
    return null;
  }

  /** Hands each file's value of the key to the processor; nothing is indexed here. */
  public <K, V> boolean processValues(@org.jetbrains.annotations.NotNull ID<K, V> indexId,
                                      @org.jetbrains.annotations.NotNull K dataKey,
                                      @org.jetbrains.annotations.Nullable VirtualFile inFile,
                                      @org.jetbrains.annotations.NotNull ValueProcessor<? super V> processor,
                                      @org.jetbrains.annotations.NotNull com.intellij.psi.search.GlobalSearchScope filter) {
    return true;
  }

  /** The values of the key in the files of the scope; nothing is indexed here. */
  public <K, V> @org.jetbrains.annotations.NotNull java.util.List<V> getValues(@org.jetbrains.annotations.NotNull ID<K, V> indexId,
                                                                               @org.jetbrains.annotations.NotNull K dataKey,
                                                                               @org.jetbrains.annotations.NotNull com.intellij.psi.search.GlobalSearchScope filter) {
    return java.util.List.of();
  }

  public <K> @org.jetbrains.annotations.NotNull java.util.Collection<K> getAllKeys(@org.jetbrains.annotations.NotNull ID<K, ?> indexId,
                                                                                  @org.jetbrains.annotations.NotNull Project project) {
    return java.util.List.of();
  }

  /** Hands each indexable file of the project to the iterator; nothing is indexed here, so none is handed. */
  public boolean iterateIndexableFiles(@org.jetbrains.annotations.NotNull com.intellij.openapi.roots.ContentIterator processor,
                                       @org.jetbrains.annotations.NotNull Project project,
                                       @org.jetbrains.annotations.Nullable com.intellij.openapi.progress.ProgressIndicator indicator) {
    return true;
  }

  /** An input filter that also names the file types it takes, so others are not offered to it. */
  public interface FileTypeSpecificInputFilter extends InputFilter {
    void registerFileTypesUsedForIndexing(@org.jetbrains.annotations.NotNull com.intellij.util.Consumer<com.intellij.openapi.fileTypes.FileType> fileTypeSink);
  }

  @FunctionalInterface
  public interface ValueProcessor<V> {
    boolean process(@org.jetbrains.annotations.NotNull VirtualFile file, V value);
  }
}
