/*
 * Root PSI element of a parsed Dockerfile, bound to DockerLanguage; the parser definition's
 * createFile makes one for each view provider.
 */
package com.intellij.docker.dockerFile;

import com.intellij.extapi.psi.PsiFileBase;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.psi.FileViewProvider;

import org.jetbrains.annotations.NotNull;

/**
 * A Dockerfile: its children are the instructions.
 */
public class DockerPsiFile extends PsiFileBase {
  public DockerPsiFile(@NotNull FileViewProvider viewProvider) {
    super(viewProvider, DockerLanguage.INSTANCE);
  }

  @NotNull
  @Override
  public FileType getFileType() {
    // Always the shared Dockerfile type, whatever the file's name.
    return DockerFileType.INSTANCE;
  }
}
