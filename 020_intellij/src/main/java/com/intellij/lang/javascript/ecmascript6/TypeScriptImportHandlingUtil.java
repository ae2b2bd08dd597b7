/*
 * Turns a type name written in TypeScript code into a qualified name by resolving its first
 * segment from the scopes around a context element. It walks outward through the enclosing modules
 * and the file. At each step, an import statement resolves to the imported module's exported
 * namespace or to its own text, and any other qualified declaration gives its qualified name. If
 * nothing resolves, it tries the name under each enclosing module namespace, and otherwise returns
 * the input unchanged.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.javascript.JSModuleReference;
import com.intellij.lang.javascript.index.JSIndexEntry;
import com.intellij.lang.javascript.index.JSNamespace;
import com.intellij.lang.javascript.index.JavaScriptIndex;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSClassBase;
import com.intellij.lang.javascript.psi.resolve.SinkResolveProcessor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveState;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptImportHandlingUtil {

  @Nullable
  public static String resolveTypeName(String type, @NotNull PsiElement context) {
    if (type == null) {
      return null;
    }
    // Only the part before the first dot is resolved; the rest is appended to the resolved name
    final int i = type.indexOf('.');
    final String rest;
    final String typeWithoutRest;
    // For "A.B.C", i is 1, so typeWithoutRest is "A" and rest is ".B.C".
    if (i != -1) {
      rest = type.substring(i);
      typeWithoutRest = type.substring(0, i);
    } else {
      rest = "";
      typeWithoutRest = type;
    }
    // The first scope may be a class, but the outward walk below climbs only through modules and
    // files.
    PsiElement current = PsiTreeUtil.getParentOfType(context, TypeScriptModule.class, JSClass.class, PsiFile.class);
    final SinkResolveProcessor<PsiElement> processor = new SinkResolveProcessor<PsiElement>(typeWithoutRest);
    processor.setLocalResolve(true);
    processor.setTypeContext(true);
    while (current != null) {
      current.processDeclarations(processor, ResolveState.initial(), current, context);
      PsiElement resolved = processor.getResult();
      String resolvedTypeName = null;
      if (resolved instanceof TypeScriptImportStatement) {
        JSExpression referenceExpression = ((TypeScriptImportStatement)resolved).findReferenceExpression();

        if (referenceExpression instanceof JSLiteralExpression) {
          final PsiReference[] references = referenceExpression.getReferences();
          // When the last reference on the import's string literal is a module reference, the name
          // comes from the target file's exported namespace alias. It stays empty if the target is
          // not an indexed file or exports no alias.
          if (references.length > 0 && references[references.length - 1] instanceof JSModuleReference) {
            resolvedTypeName = "";
            PsiElement target = references[references.length - 1].resolve();
            if (target instanceof JSFile) {
              JSIndexEntry entry = JavaScriptIndex.getInstance(target.getProject()).getEntryForFile((JSFile)target);
              if (entry != null) {
                JSNamespace jsNamespace = entry.getExportedNamespaceInnerAlias(entry.getTopLevelNs());
                if (jsNamespace != null) {
                  resolvedTypeName = jsNamespace.getQualifiedName();
                }
              }
            }
          } else {
            // A string literal without a module reference falls back to its normalized module
            // name.
            resolvedTypeName = TypeScriptUtil.unifyModuleName(referenceExpression.getText());
          }
        } else {
          // An import target that is not a string literal is used as its source text.
          resolvedTypeName = referenceExpression.getText();
        }
      } else if (resolved instanceof JSQualifiedNamedElement) {
        resolvedTypeName = ((JSQualifiedNamedElement)resolved).getQualifiedName();
      }
      if (resolvedTypeName != null) {
        // With rest ".B.C", an empty resolved name gives "B.C", and a resolved "ns.A" gives
        // "ns.A.B.C".
        if (resolvedTypeName.isEmpty() && !rest.isEmpty()) {
          // resolved to a module without a qualified name: drop the leading dot of the rest
          return rest.substring(1);
        } else {
          return resolvedTypeName + rest;
        }
      } else {
        // Nothing resolved in this scope, so ask the next enclosing module or file.
        current = PsiTreeUtil.getParentOfType(current, TypeScriptModule.class, PsiFile.class);
      }
    }
    TypeScriptModule module = PsiTreeUtil.getParentOfType(context, TypeScriptModule.class);
    if (module != null) {
      String ns = module.getQualifiedName();
      while (ns != null) {
        // The full type, dots included, is tried under each enclosing namespace: inside module
        // "x.y" with type "T" it tries "x.y.T", then "x.T", and stops once no dot remains.
        PsiElement clazz = JSClassBase.findClassFromNamespace(ns + "." + type, context);
        if (clazz instanceof JSQualifiedNamedElement) {
          return ((JSQualifiedNamedElement)clazz).getQualifiedName();
        }
        int dot = ns.lastIndexOf('.');
        ns = dot >= 0 ? ns.substring(0, dot) : null;
      }
    }
    return type;
  }
}
