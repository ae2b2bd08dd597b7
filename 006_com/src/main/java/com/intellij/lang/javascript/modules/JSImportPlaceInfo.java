package com.intellij.lang.javascript.modules;

import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The place a name is imported to: the element, its file and the scope it would import into. */
public class JSImportPlaceInfo {
  /** What the place is: a specifier in braces, a default binding of an import, or any other place. */
  public enum ImportContext { SPECIFIER, BINDING, OTHER }

  private final @NotNull PsiElement myPlace;

  public JSImportPlaceInfo(@NotNull PsiElement place) {
    myPlace = place;
  }

  public @NotNull PsiElement getPlace() {
    return myPlace;
  }

  /** The file of the place (the original one for a copy made for completion); null for a file not on disk. */
  public @Nullable VirtualFile getFile() {
    PsiFile file = myPlace.getContainingFile();
    return file == null ? null : file.getOriginalFile().getVirtualFile();
  }

  /** The module or file an import at the place is added to. */
  public @Nullable JSElement getContainer() {
    return ES6PsiUtil.getExportScope(myPlace);
  }

  public @NotNull ImportContext importContext() {
    PsiElement parent = myPlace.getParent();
    if (myPlace instanceof ES6ImportSpecifier || parent instanceof ES6ImportSpecifier) return ImportContext.SPECIFIER;
    if (myPlace instanceof ES6ImportedBinding || parent instanceof ES6ImportedBinding) return ImportContext.BINDING;
    return ImportContext.OTHER;
  }
}
