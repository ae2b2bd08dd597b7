// Stand-in for the host: makes smart pointers, which follow an element of a file on disk into the file's tree as it is now.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public class SmartPointerManager {
  private static final SmartPointerManager INSTANCE = new SmartPointerManager();

  public static SmartPointerManager getInstance(Project project) {
    return INSTANCE;
  }

  public static @NotNull <E extends PsiElement> SmartPsiElementPointer<E> createPointer(@NotNull E element) {
    return INSTANCE.createSmartPsiElementPointer(element);
  }

  /** The element, or once its file's text on disk differs from its tree, the element of its kind that starts where it starts in the tree read now. */
  @SuppressWarnings("unchecked")
  public @NotNull <E extends PsiElement> SmartPsiElementPointer<E> createSmartPsiElementPointer(@NotNull E element) {
    return () -> {
      PsiFile file = element.getContainingFile();
      com.intellij.openapi.vfs.VirtualFile virtualFile = file == null ? null : file.getVirtualFile();
      PsiFile now = virtualFile == null || !virtualFile.isValid() ? null : PsiManager.getInstance(file.getProject()).findFile(virtualFile);
      if (now == null || now.getText().equals(file.getText())) return element;
      return com.intellij.psi.util.PsiTreeUtil.findElementOfClassAtOffsetWithStopSet(now, element.getTextRange().getStartOffset(),
                                                                                    (Class<E>)element.getClass(), true);
    };
  }

  /** A pointer to the element of that file. */
  public @NotNull <E extends PsiElement> SmartPsiElementPointer<E> createSmartPsiElementPointer(@NotNull E element, PsiFile containingFile) {
    return createSmartPsiElementPointer(element);
  }

}
