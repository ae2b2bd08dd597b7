package com.intellij.lang.ecmascript6.refactoring;

import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil;
import com.intellij.psi.PsiElement;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * What a piece of code (e.g. members moved to another module) refers to: the imports it uses,
 * each with the element it imports, and the exported elements of its own module it refers to.
 * Code put elsewhere needs an import for each of them.
 */
public class ES6ReferenceExpressionsInfo {
  @NotNull private final Map<ES6ImportPsiUtil.CreateImportExportInfo, PsiElement> myReferencedImports;
  @NotNull private final Collection<PsiElement> myExportedLocalReferencedElements;

  public ES6ReferenceExpressionsInfo(@NotNull Map<ES6ImportPsiUtil.CreateImportExportInfo, PsiElement> referencedImports,
                                     @NotNull Collection<PsiElement> exportedLocalReferencedElements) {
    myReferencedImports = Collections.unmodifiableMap(referencedImports);
    myExportedLocalReferencedElements = Collections.unmodifiableCollection(exportedLocalReferencedElements);
  }

  /** The imports the code uses: how each is written, and the element it brings in. */
  @NotNull
  public Map<ES6ImportPsiUtil.CreateImportExportInfo, PsiElement> getReferencedImports() {
    return myReferencedImports;
  }

  /** The exported elements of the code's own module that it refers to. */
  @NotNull
  public Collection<PsiElement> getExportedLocalReferencedElements() {
    return myExportedLocalReferencedElements;
  }
}
