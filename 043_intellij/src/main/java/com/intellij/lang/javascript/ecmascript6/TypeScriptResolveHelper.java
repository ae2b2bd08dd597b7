/*
 * The TypeScript side of the JSResolveHelper hooks. Most methods return fixed values: no class is
 * found by qualified name, the import and package hooks return true without acting, no place suits
 * an import, and the timestamp is -1. bindReferenceToElement can replace a reference with an
 * expression parsed from a dotted name. processGlobalThings passes qualified-element index hits
 * for a name to a resolve processor.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.flex.JSResolveHelper;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.ResolveProcessor;
import com.intellij.lang.javascript.psi.stubs.JSQualifiedElementIndex;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.util.Processor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptResolveHelper implements JSResolveHelper {
  @Override
  @Nullable
  public PsiElement findClassByQName(String link, final Project project, String className, GlobalSearchScope scope) {
    return null;//TODO find ts class
  }

  @Override
  public boolean importClass(final PsiScopeProcessor processor, final PsiNamedElement el) {
    return true;
  }

  @Override
  public boolean processPackage(String packageQualifierText, String name, Processor<VirtualFile> processor,
                                GlobalSearchScope globalSearchScope, Project project) {
    return true;
  }

  @Override
  public boolean isAdequatePlaceForImport(PsiElement place) {
    return false;
  }

  @Override
  public boolean resolveTypeNameUsingImports(ResolveProcessor processor, PsiNamedElement localResolve) {
    return true;
  }

  @Override
  public long getResolveResultTimestamp(PsiElement element) {
    return -1;
  }

  @Override
  public JSReferenceExpression bindReferenceToElement(JSReferenceExpression expression, String name, String newName, boolean justMakeQualified, PsiNamedElement element) {
    // The rewrite happens only for a TypeScript element, when justMakeQualified is set and the
    // name has a dot. For example, the name "a.b.C" replaces the whole reference with a parsed
    // "a.b.C" expression; otherwise the expression is returned untouched.
    if (DialectDetector.isTypeScript(element) && justMakeQualified && name != null && name.contains(".")) {
      ASTNode newExpressionNode =
        JSChangeUtil.createExpressionFromText(expression.getProject(), name);
      // The replacement is made on the parent's AST node, which detaches the old expression. That
      // is why the new node's PSI is what gets returned.
      expression.getParent().getNode().replaceChild(expression.getNode(), newExpressionNode);
      expression = (JSReferenceExpression) newExpressionNode.getPsi();
    }
    return expression;
  }

  /**
   * Hands the processor the top-level declarations of its name in the place's resolve scope (the qualified element
   * index is keyed by the qualified name's hash, so the name is compared again); a processor without a name gets none.
   */
  public static boolean processGlobalThings(ResolveProcessor processor, ResolveState state, @NotNull PsiElement place) {
    final String name = processor.getName();
    if (name == null) return true;
    for (JSQualifiedNamedElement e : StubIndex.getElements(JSQualifiedElementIndex.KEY, name.hashCode(), place.getProject(),
                                                           JSResolveUtil.getResolveScope(place), JSQualifiedNamedElement.class)) {
      // A processor returning false stops the scan and makes the method return false. True means
      // every matching element was processed.
      if (name.equals(e.getQualifiedName()) && !processor.execute(e, state)) return false;
    }
    return true;
  }
}
