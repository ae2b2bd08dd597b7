/*
 * Decides whether a JS element counts as exported from its file. The checks run in order: explicit
 * public access in the element's attribute list, then being an export specifier alias. Failing
 * those, the element's name is looked up in a per-file set of names listed by export declarations'
 * specifiers that have no alias. That set is computed from stub-based descendants and cached per
 * file.
 */
package com.intellij.lang.ecmascript6.resolve;

import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifierAlias;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;

import gnu.trove.THashSet;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6ImportHandler {

  public static boolean isExported(@NotNull final JSPsiElementBase element) {
    if (element instanceof JSAttributeListOwner) {
      final JSAttributeList attributeList = ((JSAttributeListOwner)element).getAttributeList();
      // An explicit public access type in the attribute list is enough to count as exported.
      if (attributeList != null && attributeList.getExplicitAccessType() == JSAttributeList.AccessType.PUBLIC) {
        return true;
      }
    }

    if (element instanceof ES6ExportSpecifierAlias) {
      return true;
    }

    final String name = element.getName();
    // An unnamed element cannot match any exported name.
    if (name == null) {
      return false;
    }

    final PsiFile file = element.getContainingFile();
    final Set<String> result = CachedValuesManager.getManager(file.getProject())
      .getCachedValue(file, new CachedValueProvider<Set<String>>() {
        @Nullable
        @Override
        public Result<Set<String>> compute() {
          final Collection<ES6ExportDeclaration> declarations =
            JSStubBasedPsiTreeUtil.findDescendants(file, ES6ElementTypes.EXPORT_DECLARATION);

          final THashSet<String> result = new THashSet<String>();
          for (ES6ExportDeclaration declaration : declarations) {
            for (ES6ExportSpecifier specifier : declaration.getExportSpecifiers()) {
              // Aliased specifiers are skipped because the exported name is the alias, and alias
              // elements are already accepted above; for export {a, b as c} only the canonical
              // text of the a specifier is added.
              if (specifier.getAlias() == null) {
                result.add(specifier.getCanonicalText());
              }
            }
          }
          return new Result<Set<String>>(result, PsiModificationTracker.MODIFICATION_COUNT);
        }
      });
    // Matching is by exact name string against the file's set.
    return result != null && result.contains(name);
  }
}
