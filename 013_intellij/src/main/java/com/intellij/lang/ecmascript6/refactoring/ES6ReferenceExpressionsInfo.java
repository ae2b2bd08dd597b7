package com.intellij.lang.ecmascript6.refactoring;

import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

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

  /**
   * How name, which the result reached through an import, is imported: the import part (from the result, else the
   * resolved alias, default binding or specifier) with the info that writes the same import again; null when the result
   * came through no import.
   */
  @Nullable
  public static Pair<PsiElement, ES6ImportPsiUtil.CreateImportExportInfo> getImportInfo(@NotNull String name, @NotNull JSResolveResult result) {
    PsiElement part = result.getES6Import();
    if (part == null) part = result.getElement() instanceof ES6ImportSpecifierAlias alias ? alias.findSpecifierElement() : result.getElement();
    if (part instanceof ES6ImportSpecifier specifier) {
      return Pair.create(part, new ES6ImportPsiUtil.CreateImportExportInfo(specifier.getReferenceName(), name, ES6ImportPsiUtil.ImportExportType.SPECIFIER));
    }
    if (part instanceof ES6ImportedBinding binding) {
      return Pair.create(part, new ES6ImportPsiUtil.CreateImportExportInfo(name, binding.isNamespaceImport() ? ES6ImportPsiUtil.ImportExportType.IMPORT_BINDING_ALL : ES6ImportPsiUtil.ImportExportType.DEFAULT));
    }
    return null;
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
