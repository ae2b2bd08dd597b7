/*
 * Decides whether a JavaScript element is exported from its file. Elements with attribute lists
 * are checked first for declaration-level signals: an explicit public access type, TypeScript
 * module and file rules, and JSX React component variables. An export alias counts as exported.
 * Otherwise the element's name, or an import specifier's reference name, is looked up in a
 * per-file set built from export declarations. That set holds only specifiers without an alias and
 * is cached until the next PSI modification.
 */
package com.intellij.lang.ecmascript6.resolve;

import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.dialects.JSXHarmonyLanguageDialect;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.util.PsiTreeUtil;

import gnu.trove.THashSet;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stateless helper class that handles import logic
 */

public class ES6ImportHandler {

  public static boolean isExported(@NotNull final JSElement element) {
    if (element instanceof JSAttributeListOwner) {
      final JSAttributeList attributeList = ((JSAttributeListOwner)element).getAttributeList();
      if (attributeList != null && attributeList.getExplicitAccessType() == JSAttributeList.AccessType.PUBLIC) {
        return true;
      }
      // In TypeScript, a non-internal module counts as exported, and so does a top-level element
      // in a file that is not a CommonJS module.
      if (DialectDetector.isTypeScript(element)) {
        if (element instanceof TypeScriptModule && !((TypeScriptModule)element).isInternal()) return true;
        if (element.getParent() instanceof JSFile) {
          JSFile file = (JSFile)element.getParent();
          if (!file.isCommonJSModule()) return true;
        }

        // Walks outward through enclosing modules up to the file. For example, an element inside
        // internal module A that sits inside ambient module B is exported once the walk reaches B.
        JSElement current = PsiTreeUtil.getParentOfType(element, JSFile.class, TypeScriptModule.class);

        while (current instanceof TypeScriptModule) {
          final TypeScriptModule module = (TypeScriptModule)current;
          if (!module.isInternal() || TypeScriptPsiUtil.hasAmbientAttribute(module)) return true;
          current = PsiTreeUtil.getParentOfType(current, JSFile.class, TypeScriptModule.class);
        }
      }

      // In JSX files, a variable whose initializer is a React component is treated as exported.
      if (DialectDetector.isJSX(element)) {
        if (element instanceof JSVariable) {
          if (JSXHarmonyLanguageDialect.isReactComponent(((JSVariable)element).getInitializerOrStub())) {
            return true;
          }
        }
      }
    }
    if (element instanceof ES6ExportSpecifierAlias) {
      return true;
    }

    final String name = element instanceof ES6ImportSpecifier ? ((ES6ImportSpecifier)element).getReferenceName() : element.getName();
    // An element without a name cannot match any export specifier.
    if (name == null) return false;
    final PsiFile file = element.getContainingFile();
    Set<String> exportedNames = CachedValuesManager.getManager(file.getProject()).getCachedValue(file, new CachedValueProvider<Set<String>>() {
      @Nullable
      @Override
      public Result<Set<String>> compute() {
        // Collects names from the specifiers of every export declaration in the file. Aliased
        // specifiers are skipped, so for export {a as b} the name a is not added.
        Collection<ES6ExportDeclaration> exportDeclarations = JSStubBasedPsiTreeUtil.findDescendants(file, ES6ElementTypes.EXPORT_DECLARATION);
        THashSet<String> result = new THashSet<String>();
        for (ES6ExportDeclaration exportDeclaration : exportDeclarations) {
          for (ES6ExportSpecifier exportSpecifier : exportDeclaration.getExportSpecifiers()) {
            if (exportSpecifier.getAlias() == null) {
              result.add(exportSpecifier.getReferenceName());
            }
          }
        }
        // Tied to the global modification count, so the set is rebuilt after any PSI change.
        return new Result<Set<String>>(result, PsiModificationTracker.MODIFICATION_COUNT);
      }
    });
    // A null cached set is treated as not exported.
    return exportedNames != null && exportedNames.contains(name);
  }
}
