// Stand-in for the host: the entry point of a project's PSI; files and directories are read from disk at each call (no caches).
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PsiManager {
  private final Project myProject;

  public PsiManager(@NotNull Project project) {
    myProject = project;
  }

  public static @NotNull PsiManager getInstance(@NotNull Project project) {
    // A project service in the host; a project that has none gets a plain one.
    PsiManager manager = project.getService(PsiManager.class);
    return manager != null ? manager : new PsiManager(project);
  }

  public @NotNull Project getProject() {
    return myProject;
  }

  /** The file's tree, made by the parser definition registered for its type's language (else plain text); none for a directory. */
  public @Nullable PsiFile findFile(@NotNull VirtualFile file) {
    FileViewProvider provider = findViewProvider(file);
    return provider == null ? null : provider.getPsi(provider.getLanguages().iterator().next());
  }

  public @Nullable PsiDirectory findDirectory(@NotNull VirtualFile file) {
    return file.isValid() && file.isDirectory() ? new Directory(file) : null;
  }

  /**
   * A view of the file's text in the language of its type, made by the view provider factory registered for that language
   * (lang.fileViewProviderFactory) if there is one; none for a directory or a file that is gone.
   */
  public @Nullable FileViewProvider findViewProvider(@NotNull VirtualFile file) {
    if (!file.isValid() || file.isDirectory()) return null;
    com.intellij.lang.Language language = com.intellij.lang.LanguageUtil.getLanguageForPsi(myProject, file);
    FileViewProviderFactory factory = language == null ? null : VIEW_PROVIDER_FACTORIES.forLanguage(language);
    return factory != null ? factory.createFileViewProvider(file, language, this, true) : new SingleRootFileViewProvider(this, file, true);
  }

  private static final com.intellij.lang.LanguageExtension<FileViewProviderFactory> VIEW_PROVIDER_FACTORIES =
    new com.intellij.lang.LanguageExtension<>("com.intellij.lang.fileViewProviderFactory");

  /** A directory of the project's files; two over one directory are equal. */
  private final class Directory implements PsiDirectory {
    private final VirtualFile myFile;

    Directory(@NotNull VirtualFile file) {
      myFile = file;
    }

    @Override
    public @NotNull VirtualFile getVirtualFile() {
      return myFile;
    }

    @Override
    public @NotNull PsiManager getManager() {
      return PsiManager.this;
    }

    @Override
    public @NotNull Project getProject() {
      return myProject;
    }

    @Override
    public boolean isValid() {
      return myFile.isValid();
    }

    @Override
    public @Nullable PsiDirectory getParent() {
      VirtualFile parent = myFile.getParent();
      return parent == null ? null : findDirectory(parent);
    }

    @Override
    public PsiFile @NotNull [] getFiles() {
      return java.util.Arrays.stream(myFile.getChildren()).map(PsiManager.this::findFile).filter(java.util.Objects::nonNull)
        .toArray(PsiFile[]::new);
    }

    @Override
    public @Nullable PsiFile findFile(@NotNull String name) {
      VirtualFile child = myFile.findChild(name);
      return child == null ? null : PsiManager.this.findFile(child);
    }

    @Override
    public @NotNull PsiFile createFile(@NotNull String name) throws com.intellij.util.IncorrectOperationException {
      try {
        return java.util.Objects.requireNonNull(PsiManager.this.findFile(myFile.createChildData(this, name)));
      }
      catch (java.io.IOException e) {
        throw new com.intellij.util.IncorrectOperationException("Cannot create " + name + ": " + e.getMessage());
      }
    }

    @Override
    public PsiDirectory @NotNull [] getSubdirectories() {
      return java.util.Arrays.stream(myFile.getChildren()).map(PsiManager.this::findDirectory).filter(java.util.Objects::nonNull)
        .toArray(PsiDirectory[]::new);
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof Directory && myFile.equals(((Directory)o).myFile);
    }

    @Override
    public int hashCode() {
      return myFile.hashCode();
    }
  }

  public boolean areElementsEquivalent(@Nullable PsiElement element1, @Nullable PsiElement element2) {
    return element1 == element2 || element1 != null && element1.equals(element2);
  }

  /** Drops cached resolve results (none are kept here). */
  public void dropPsiCaches() {
  }

  /** The keeper of the project's file views; this host keeps none, so a reload does nothing. */
  public @NotNull FileManagerEx getFileManagerEx() {
    return file -> { };
  }

  public interface FileManagerEx {
    /** Drops the file's views so that they are built again from its content. */
    void forceReload(@NotNull VirtualFile file);
  }

  /** The counter of the project's PSI changes. */
  public @NotNull com.intellij.psi.util.PsiModificationTracker getModificationTracker() {
    return com.intellij.psi.util.PsiModificationTracker.getInstance(getProject());
  }
}
