// Stand-in for the host: a location at a PSI element.
package com.intellij.execution;

import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PsiLocation<E extends PsiElement> implements Location<E> {
  private final E myElement;

  public PsiLocation(@NotNull E element) {
    myElement = element;
  }

  public static @Nullable <T extends PsiElement> Location<T> fromPsiElement(@Nullable T element) {
    return element != null ? new PsiLocation<>(element) : null;
  }

  @Override
  public E getPsiElement() {
    return myElement;
  }

  /** The project of the element. */
  @Override
  public com.intellij.openapi.project.Project getProject() {
    return myElement.getProject();
  }

  @Override
  public @Nullable VirtualFile getVirtualFile() {
    PsiFile file = myElement.getContainingFile();
    return file != null ? file.getVirtualFile() : null;
  }

  @Override
  public @Nullable OpenFileDescriptor getOpenFileDescriptor() {
    VirtualFile file = getVirtualFile();
    return file != null ? new OpenFileDescriptor(myElement.getProject(), file, myElement.getTextOffset()) : null;
  }
}
