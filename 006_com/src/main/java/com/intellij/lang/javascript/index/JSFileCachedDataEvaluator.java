/*
 * Collects per-file facts into a JSFileCachedData: the module status (ES6, CommonJS or maybe
 * CommonJS), whether ES6 syntax or a Flow flag comment is present, and referenced module paths. An
 * outside walker calls startElement and finishElement in strict nested pairs for each element.
 * startElement dispatches the element to the visit methods below unless an ancestor asked to skip
 * its subtree. Visit methods that call setSkipChildren stop the walk from visiting anything inside
 * that element.
 */
package com.intellij.lang.javascript.index;

import com.intellij.lang.ecmascript6.psi.ES6ExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.ES6ImportCall;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclaration;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.flow.FlowJSAnnotation;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSUseScopeProvider;
import com.intellij.lang.javascript.psi.stubs.impl.JSFileCachedData;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.Stack;

import org.jetbrains.annotations.NotNull;

public class JSFileCachedDataEvaluator extends JSElementVisitor {

  @NotNull
  protected final JSFileCachedData myCachedData;
  /**
   * One entry per element that is started and not yet finished. Each entry records whether that
   * element's descendants are skipped.
   */
  private final Stack<Boolean> mySkipChildren = new Stack<>();
  /**
   * Written by setSkipChildren during the current visit and pushed by startElement afterwards, so
   * a visit method affects only its own element's descendants.
   */
  private boolean mySkipCurrentElementChildren;


  public JSFileCachedDataEvaluator(@NotNull JSFileCachedData outCachedData) {
    myCachedData = outCachedData;
  }

  public void setSkipChildren() {
    mySkipCurrentElementChildren = true;
  }

  /**
   * The top entry belongs to the closest started ancestor. An empty stack, as for the file itself,
   * means nothing is skipped.
   */
  public boolean isSkipChildren() {
    return !mySkipChildren.isEmpty() && mySkipChildren.peek();
  }

  public void startElement(@NotNull PsiElement element) {
    // Once an ancestor is skipped, this is true before any visit. It is pushed again, so every
    // deeper descendant is skipped as well.
    mySkipCurrentElementChildren = isSkipChildren();
    if (!mySkipCurrentElementChildren) {
      element.accept(this);
    }
    // Pushed after the visit so a setSkipChildren call made inside accept is captured for the
    // children.
    mySkipChildren.push(mySkipCurrentElementChildren);
  }

  public void finishElement(@NotNull PsiElement element) {
    finishElement();
  }

  /** Ends the element last started, for walkers that do not keep it at hand. */
  public void finishElement() {
    // Must mirror exactly one earlier startElement; an unpaired call would pop an ancestor's entry
    // or fail on an empty stack.
    mySkipCurrentElementChildren = mySkipChildren.pop();
  }

  @Override
  public void visitJSFile(JSFile file) {
    super.visitJSFile(file);
    if (FlowJSAnnotation.findFlowFlagComment(file) != null) {
      myCachedData.setHasFlowFlag(true);
    }
  }

  @Override
  public void visitJSCallExpression(final JSCallExpression node) {
    if (node.isRequireCall()) {
      // Only a require call used as a whole top-level statement counts as certain CommonJS; see
      // getStatusForCommonJSMarker.
      myCachedData.applyModuleStatus(getStatusForCommonJSMarker(node));
    }
  }

  @Override
  public void visitJSReferenceExpression(JSReferenceExpression node) {
    super.visitJSReferenceExpression(node);
    if (JSSymbolUtil.isExportReference(node)) {
      myCachedData.applyModuleStatus(getStatusForCommonJSMarker(node));
    }
  }

  /**
   * Takes the nearest enclosing statement. A top-level `require('x');` gives COMMONJS, while `var
   * a = require('x');` (not an expression statement) or a call inside a function body gives
   * MAYBE_COMMONJS. So does no enclosing statement at all.
   */
  @NotNull
  private static JSFile.ModuleStatus getStatusForCommonJSMarker(JSExpression element) {
    final JSStatement statement = PsiTreeUtil.getParentOfType(element, JSStatement.class);
    return statement instanceof JSExpressionStatement && statement.getParent() instanceof PsiFile
           ? JSFile.ModuleStatus.COMMONJS
           : JSFile.ModuleStatus.MAYBE_COMMONJS;
  }

  @Override
  public void visitES6ImportDeclaration(ES6ImportDeclaration importDeclaration) {
    processImportExportDeclaration(importDeclaration);
    // This path is recorded in addition to the one processImportExportDeclaration takes from the
    // from clause.
    final String moduleText = importDeclaration.getImportModuleText();
    if (moduleText != null) {
      myCachedData.addReferencedPath(moduleText);
    }
  }

  @Override
  public void visitES6ExportDeclaration(ES6ExportDeclaration exportDeclaration) {
    processImportExportDeclaration(exportDeclaration);
  }

  @Override
  public void visitES6ExportDefaultAssignment(ES6ExportDefaultAssignment node) {
    myCachedData.applyModuleStatus(JSFile.ModuleStatus.ES6);
    myCachedData.setHasES6Syntax();
    // The default export's expression is not walked, so markers inside it do not change the
    // status.
    setSkipChildren();
  }

  @Override
  public void visitES6ImportCall(ES6ImportCall importCall) {
    myCachedData.applyModuleStatus(JSFile.ModuleStatus.ES6);
    myCachedData.setHasES6Syntax();
  }

  @Override
  public void visitJSVariable(JSVariable node) {
    checkIfExportStatement(node);
  }

  @Override
  public void visitJSClass(JSClass aClass) {
    checkIfExportStatement(aClass);
    // Class, function and namespace bodies are skipped, so require calls and export references
    // inside them are never seen.
    setSkipChildren();
  }

  @Override
  public void visitJSFunctionDeclaration(JSFunction node) {
    checkIfExportStatement(node);
    setSkipChildren();
  }

  @Override
  public void visitTypeScriptModule(TypeScriptModule module) {
    checkIfExportStatement(module);
    setSkipChildren();
  }

  private void checkIfExportStatement(@NotNull final JSAttributeListOwner node) {
    final JSAttributeList attributeList = node.getAttributeList();
    // Only an export keyword directly in the attribute list counts; other modifiers are ignored.
    if (attributeList != null && attributeList.getNode().findChildByType(JSTokenTypes.EXPORT_KEYWORD) != null) {
      myCachedData.setHasES6Syntax();
      final PsiElement scope = JSUseScopeProvider.getLexicalScopeOrFile(node);
      // exports inside a TypeScript namespace don't make the file an ES6 module
      if (!(scope instanceof TypeScriptModule)) {
        myCachedData.applyModuleStatus(JSFile.ModuleStatus.ES6);
      }
    }
  }

  protected void processImportExportDeclaration(@NotNull ES6ImportExportDeclaration declaration) {
    myCachedData.applyModuleStatus(JSFile.ModuleStatus.ES6);
    myCachedData.setHasES6Syntax();
    final ES6FromClause fromClause = declaration.getFromClause();
    if (fromClause != null) {
      final String referenceText = fromClause.getReferenceText();
      if (referenceText != null) {
        // Strips the surrounding quotes, so `'./util'` is recorded as ./util. A path that unquotes
        // to nothing is not recorded.
        final String path = StringUtil.unquoteString(referenceText);
        if (!StringUtil.isEmpty(path)) {
          myCachedData.addReferencedPath(path);
        }
      }
    }
    // Import and export declarations are fully handled here, so their specifiers and clauses are
    // not walked.
    setSkipChildren();
  }
}
