/*
 * Decides whether a JavaScript or TypeScript PSI element is visible outside its module. The
 * decision draws on explicit access modifiers, TypeScript and JSX visibility rules, export
 * specifier aliases, default-export assignments, sibling export assignments, and the file's plain
 * export specifier lists. The last check uses a per-file set of names that is cached and rebuilt
 * after any PSI modification. Callers choose the narrowest public method that fits: named only,
 * named or default, or also through an export assignment.
 */
package com.intellij.lang.ecmascript6.resolve;

import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.dialects.JSXHarmonyLanguageDialect;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImplicitModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.psi.PsiElement;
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

  /** Whether the element is exported by name or as the default export. */
  public static boolean isExportedWithNameOrDefault(@NotNull PsiElement element) {
    // The named checks in isExported run first, so the default-export query on JSElementBase only
    // runs when those fail.
    return isExported(element) ||
           element instanceof com.intellij.lang.javascript.psi.JSElementBase && ((com.intellij.lang.javascript.psi.JSElementBase)element).isExportedWithDefault();
  }

  /** Whether the element is the default export of its module. */
  public static boolean isExportedWithDefault(@NotNull PsiElement element) {
    return element instanceof com.intellij.lang.javascript.psi.JSElementBase && ((com.intellij.lang.javascript.psi.JSElementBase)element).isExportedWithDefault();
  }

  /** Whether the element is exported in any form: by name, as the default export, or by an export assignment beside it (export = name). */
  public static boolean isExportedWithNameOrDefaultOrAssignment(@NotNull PsiElement element) {
    if (isExportedWithNameOrDefault(element)) return true;
    // Unnamed elements cannot be matched against an export assignment by name, so they stop here.
    String name = element instanceof com.intellij.psi.PsiNamedElement ? ((com.intellij.psi.PsiNamedElement)element).getName() : null;
    if (name == null) return false;
    // Only export assignments that are direct children of the element's context are scanned. For
    // `class A {}` followed by `export = A` in the same block, the initializer reference "A"
    // equals the name and the result is true.
    for (com.intellij.lang.ecmascript6.psi.JSExportAssignment assignment :
      com.intellij.psi.util.PsiTreeUtil.getChildrenOfTypeAsList(element.getContext(), com.intellij.lang.ecmascript6.psi.JSExportAssignment.class)) {
      if (name.equals(ES6PsiUtil.getInitializerReference(assignment))) return true;
    }
    return false;
  }

  /**
   * Returns true at the first rule that matches. Modifier, dialect and alias checks come first;
   * the cached export-specifier name set is consulted last.
   */
  public static boolean isExported(@NotNull PsiElement element) {
    if (element instanceof JSAttributeListOwner) {
      final JSAttributeList list = ((JSAttributeListOwner)element).getAttributeList();

      if (list != null) {
        JSAttributeList.AccessType accessType = list.getExplicitAccessType();
        // An explicit public access type counts as exported; any other access type falls through
        // to the remaining rules.
        if (accessType == JSAttributeList.AccessType.PUBLIC) return true;
      }

      // These TypeScript rules only apply to elements that own an attribute list.
      if (DialectDetector.isTypeScript(element)) {
        // A TypeScript module that is not internal is exported.
        if (element instanceof TypeScriptModule && !((TypeScriptModule)element).isInternal()) {
          return true;
        }
        // Anything directly inside an implicit module is exported.
        if (element.getParent() instanceof TypeScriptImplicitModule) {
          return true;
        }
        if (element.getParent() instanceof JSFile) {
          final JSFile file = (JSFile)element.getParent();
          // A top-level declaration in a file that is not a CommonJS module is exported.
          if (!file.isCommonJSModule()) {
            return true; //it's a script file, not a module, so, all declarations should be visible.
          }
        }
        // Ambient declarations are treated as exported in TypeScript.
        if (TypeScriptPsiUtil.isAmbientDeclaration(element)) {
          return true;
        }
      }
      if (DialectDetector.isJSX(element)) {
        // In JSX, a variable whose initializer (or stub) is a React component counts as exported.
        if (element instanceof JSVariable && JSXHarmonyLanguageDialect.isReactComponent(((JSVariable)element).getInitializerOrStub())) {
          return true;
        }
      }
    }

    if (element instanceof ES6ExportSpecifierAlias) return true;

    // An element whose parent is a default-export assignment is exported.
    if (element.getParent() instanceof ES6ExportDefaultAssignment) return true;
    String name = null;
    // An import specifier is matched by the name it references; other named elements are matched
    // by their own name.
    if (element instanceof ES6ImportSpecifier) {
      name = ((ES6ImportSpecifier)element).getReferenceName();
    }
    else if (element instanceof com.intellij.psi.PsiNamedElement) {
      name = ((com.intellij.psi.PsiNamedElement)element).getName();
    }
    // Elements without a name cannot appear in the export name set.
    if (name == null) return false;
    final PsiFile file = element.getContainingFile();
    // The set is cached on the file and rebuilt whenever the global PSI modification count
    // changes. Every element in the file shares one scan instead of walking the export
    // declarations on each call.
    Set<String> value =
      CachedValuesManager.getManager(file.getProject()).getCachedValue(file,
                                                                       new CachedValueProvider<Set<String>>() {
                                                                         @Nullable
                                                                         @Override
                                                                         public Result<Set<String>> compute() {
                                                                           // The search goes through the stub-based tree
                                                                           // utility, so the export declarations are found
                                                                           // under every level of the file, not only at its
                                                                           // top.
                                                                           final Collection<ES6ExportDeclaration> collection =
                                                                             JSStubBasedPsiTreeUtil
                                                                               .findDescendants(file,
                                                                                                ES6ElementTypes.EXPORT_DECLARATION);
                                                                           THashSet<String> result = new THashSet<>();
                                                                           for (ES6ExportDeclaration inc : collection) {
                                                                             for (ES6ExportSpecifier specifier : inc.getExportSpecifiers()) {
                                                                               ES6ExportSpecifierAlias alias = specifier.getAlias();
                                                                               // Aliased specifiers are skipped because the name
                                                                               // visible outside differs from the local name. For
                                                                               // `export { a, b as c }` the set is {"a"}, and the
                                                                               // alias c is caught earlier by the
                                                                               // ES6ExportSpecifierAlias check.
                                                                               if (alias != null) continue;
                                                                               result.add(specifier.getReferenceName());
                                                                             }
                                                                           }
                                                                           return Result.create(result, PsiModificationTracker.MODIFICATION_COUNT);
                                                                         }
                                                                       });
    // A null cached value is treated as an empty set.
    return value != null && value.contains(name);
  }
}
