/*
 * Supplies "go to related" targets for a JavaScript file by resolving what its top-level ES6
 * import declarations point to. For each declaration, the imported bindings and specifiers are
 * resolved into a shared insertion-ordered set. Only when a declaration adds nothing new does the
 * code fall back to the elements its from clause resolves. The set drops duplicates across
 * declarations, and null resolutions are filtered out when the set is mapped to items.
 */
package com.intellij.lang.javascript.navigation;

import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.navigation.GotoRelatedItem;
import com.intellij.navigation.GotoRelatedProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class JavaScriptRelatedProvider extends GotoRelatedProvider {

  @NotNull
  @Override
  public List<? extends GotoRelatedItem> getItems(@NotNull PsiElement context) {
    final PsiFile file = context.getContainingFile();
    if (file instanceof JSFile) {
      final Set<PsiElement> related = new LinkedHashSet<PsiElement>();
      for (PsiElement e : file.getChildren()) {
        if (e instanceof ES6ImportDeclaration) {
          // The size before this declaration is remembered so the code can tell afterwards whether
          // its bindings or specifiers added anything new.
          int n = related.size();
          final ES6ImportDeclaration decl = (ES6ImportDeclaration)e;
          for (ES6ImportedBinding el : decl.getImportedBindings()) {
            related.add(JSStubBasedPsiTreeUtil.calculateMeaningfulElement(el));
          }
          for (ES6ImportSpecifier el : decl.getImportSpecifiers()) {
            // A specifier that fails to resolve adds null, which is later dropped by the mapping
            // function.
            related.add(el.resolve());
          }
          final ES6FromClause fromClause = decl.getFromClause();
          // Example: a side-effect import such as import "./x" has no bindings or specifiers, so
          // the size is unchanged and the module itself is offered instead.
          if (n == related.size() && fromClause != null) {
            related.addAll(fromClause.resolveReferencedElements());
          }
        }
      }
      if (related.size() > 0) {
        final List<? extends GotoRelatedItem> items = ContainerUtil.mapNotNull(related, new Function<PsiElement, GotoRelatedItem>() {
          @Override
          public GotoRelatedItem fun(PsiElement e) {
            // Returning null here makes mapNotNull skip the entry, so unresolved imports never
            // become items.
            return e != null ? new GotoRelatedItem(e) : null;
          }
        });
        return items;
      }
    }
    // Non-JavaScript files and files with no resolvable imports both yield an empty list.
    return Collections.emptyList();
  }
}
