/*
 * Walks a JavaScript file's PSI element by element and records module facts into a shared
 * JSFileCachedData: CommonJS, maybe-CommonJS or ES6 module status, ES6 syntax, a Flow flag
 * comment, imported module paths, and whether an exported value reaches a require call. A caller
 * drives the walk by calling startElement on entering each element and finishElement on leaving
 * it, strictly nested, and startElement dispatches to the visit methods below. A visit method can
 * call setSkipChildren so that no descendant of the current element is dispatched. Classes,
 * function declarations, TypeScript modules and import/export statements use this to keep their
 * insides from being scanned.
 */
package com.intellij.lang.javascript.index;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6ExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.ES6ImportCall;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclaration;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.flow.FlowJSAnnotation;
import com.intellij.lang.javascript.frameworks.commonjs.CommonJSUtil;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSRecursiveWalkingElementVisitor;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSUseScopeProvider;
import com.intellij.lang.javascript.psi.stubs.impl.JSFileCachedData;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.evaluable.JSApplyCallType;
import com.intellij.lang.javascript.psi.types.evaluable.JSRequireCallExpressionType;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.Stack;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSFileCachedDataEvaluator extends JSElementVisitor {
  /**
   * Output object supplied by the caller; the evaluator only writes into it through
   * applyModuleStatus, the setters and addReferencedPath.
   */
  @NotNull
  protected final JSFileCachedData myCachedData;
  /**
   * One entry per element that has been started but not finished, holding whether that element's
   * children are skipped; the top belongs to the innermost open element.
   */
  private final Stack<Boolean> mySkipChildren = new Stack<>();
  /**
   * Skip flag of the element being started; a visit method sets it through setSkipChildren, and
   * startElement then pushes it for the children.
   */
  private boolean mySkipCurrentElementChildren;

  public JSFileCachedDataEvaluator(@NotNull final JSFileCachedData outCachedData) {
    myCachedData = outCachedData;
  }

  /**
   * Has an effect only when called from a visit method during startElement, before the flag is
   * pushed.
   */
  public void setSkipChildren() {
    mySkipCurrentElementChildren = true;
  }

  /**
   * Reads the flag pushed by the innermost open element; at the root the stack is empty, so
   * nothing is skipped.
   */
  public boolean isSkipChildren() {
    return !mySkipChildren.isEmpty() && mySkipChildren.peek();
  }

  /**
   * A skipped parent makes this element skipped too: it is not visited and pushes true, so the
   * skip spreads to every descendant. Otherwise the visit may set the flag before it is pushed.
   * Example: visitJSClass sets the flag, true is pushed, and no element inside the class is
   * visited.
   */
  public void startElement(@NotNull PsiElement element) {
    mySkipCurrentElementChildren = isSkipChildren();
    if (!mySkipCurrentElementChildren) {
      element.accept(this);
    }

    mySkipChildren.push(mySkipCurrentElementChildren);
  }

  public void finishElement(@NotNull PsiElement element) {
    // Restores the flag this element pushed. Without this pop, the next sibling would read this
    // element's flag instead of its parent's.
    mySkipCurrentElementChildren = mySkipChildren.pop();
  }

  @Override
  public void visitJSFile(final JSFile psiFile) {
    super.visitJSFile(psiFile);
    // The Flow flag is only ever set to true here, never cleared.
    if (FlowJSAnnotation.findFlowFlagComment(psiFile) != null) {
      myCachedData.setHasFlowFlag(true);
    }
  }

  @Override
  public void visitJSCallExpression(final JSCallExpression node) {
    // Children of calls are not skipped, so nested require calls each apply a status as well.
    if (node.isRequireCall()) {
      myCachedData.applyModuleStatus(getStatusForCommonJSMarker(node));
    }
  }

  @Override
  public void visitJSAssignmentExpression(final JSAssignmentExpression expr) {
    JSExpression lExpr = expr.getLOperand();
    // Unwraps the definition node so the check below sees the reference expression it wraps.
    if (lExpr instanceof JSDefinitionExpression) lExpr = ((JSDefinitionExpression)lExpr).getExpression();

    if (lExpr instanceof JSReferenceExpression) {
      // An assignment to an export reference applies the status and scans the right side. The
      // returned type is discarded; only the side effect on myCachedData matters: the
      // import-in-default-export flag.
      if (JSSymbolUtil.isExportReference((JSReferenceExpression)lExpr)) {
        myCachedData.applyModuleStatus(getStatusForCommonJSMarker(expr));

        final JSExpression rOperand = expr.getROperand();
        if (rOperand != null) {
          checkIfReferencesImport(rOperand, myCachedData);
        }
      }

      // An assignment to a member whose qualifier is an export reference also applies the status.
      // An assignment can pass both checks and then applies the status twice.
      final JSExpression qualifier = ((JSReferenceExpression)lExpr).getQualifier();
      if (qualifier instanceof JSReferenceExpression &&
          JSSymbolUtil.isExportReference((JSReferenceExpression)qualifier)) {
        myCachedData.applyModuleStatus(getStatusForCommonJSMarker(expr));
      }
    }
  }

  /**
   * The status depends on the nearest enclosing statement. If that statement sits directly under
   * the file, the result is COMMONJS. The same code inside a function body, whose statement's
   * parent is not the file, gives MAYBE_COMMONJS. An element with no enclosing statement also
   * gives MAYBE_COMMONJS.
   */
  @NotNull
  private static JSFile.ModuleStatus getStatusForCommonJSMarker(final JSExpression element) {
    final JSStatement statement = PsiTreeUtil.getParentOfType(element, JSStatement.class);
    return statement != null && statement.getParent() instanceof PsiFile
           ? JSFile.ModuleStatus.COMMONJS
           : JSFile.ModuleStatus.MAYBE_COMMONJS;
  }

  /**
   * Computes by local analysis the type that the expression exports, or null when nothing is
   * found. When cachedDataForImportNamespace is non-null, it also sets that object's
   * import-in-default-export flag if a reference's value reaches a require call. Recursion passes
   * the same cached data down.
   */
  @Nullable
  private static JSType checkIfReferencesImport(@NotNull JSExpression expr, @Nullable JSFileCachedData cachedDataForImportNamespace) {
    if (expr instanceof JSDefinitionExpression) expr = ((JSDefinitionExpression)expr).getExpression();
    if (expr == null) return null;
    JSType namespace = null;
    JSCallExpression requireCall = null;

    if (expr instanceof JSAssignmentExpression) {
      JSExpression lOperand = ((JSAssignmentExpression)expr).getLOperand();
      JSExpression rOperand = ((JSAssignmentExpression)expr).getROperand();

      JSType ltype = lOperand == null ? null : checkIfReferencesImport(lOperand, cachedDataForImportNamespace);
      JSType rtype = rOperand == null ? null : checkIfReferencesImport(rOperand, cachedDataForImportNamespace);

      // For a chain such as `a = b = require('x')` both sides are evaluated; if one gives null the
      // other is returned, otherwise their common type.
      if (ltype == null) return rtype;
      if (rtype == null) return ltype;

      return JSCompositeTypeImpl.getCommonType(ltype, rtype, null, false);
    }
    else if (expr instanceof JSReferenceExpression) {
      // Only a named local namespace is kept. The resolved value is checked separately, so both a
      // namespace and a require call may be found and combined at the end.
      JSNamespace localNs = JSSymbolUtil.evaluateNamespaceLocallyAsIs(expr);

      if (localNs instanceof JSNamedType) {
        namespace = localNs;
      }

      final JSElement element = JSSymbolUtil.calcRefExprValue((JSReferenceExpression)expr);
      if (element instanceof JSCallExpression && ((JSCallExpression)element).isRequireCall()) {
        requireCall = (JSCallExpression) element;
      }

      //noinspection ConstantConditions
      if (cachedDataForImportNamespace != null && element instanceof JSExpression) {
        if (referencesImport((JSExpression)element, cachedDataForImportNamespace)) {
          cachedDataForImportNamespace.setReferencesImportInDefaultExport();
        }
      }
    }
    else if (expr instanceof JSFunctionExpression) {
      // Gives a parameterless function type only when the locally returned type is named;
      // otherwise control falls to the generic evaluation below.
      final JSType returnedType = JSLocalTypeEvaluator.evaluateReturnedTypeLocally((JSFunctionExpression)expr);
      if (returnedType instanceof JSNamedType) {
        return new JSFunctionTypeImpl(JSTypeSource.EMPTY, Collections.emptyList(), returnedType);
      }
    }
    else if (expr instanceof JSCallExpression && ((JSCallExpression)expr).isRequireCall()) {
      requireCall = (JSCallExpression) expr;
    }
    else if (expr instanceof JSCallExpression && !(expr instanceof JSNewExpression)) {
      // New expressions never reach here. Arguments are evaluated only when the callee gives a
      // type, and argument entries may be null where nothing was found.
      JSExpression methodExpr = ((JSCallExpression)expr).getMethodExpression();
      if (methodExpr != null) {
        JSType methodExprType = checkIfReferencesImport(methodExpr, cachedDataForImportNamespace);
        if (methodExprType != null) {
          List<JSType> argumentTypes =
            ContainerUtil.map(((JSCallExpression)expr).getArguments(), expression -> checkIfReferencesImport(expression, cachedDataForImportNamespace));
          return new JSApplyCallType(methodExprType, argumentTypes, JSTypeSource.EMPTY);
        }
      }
    }

    // Generic local evaluation is used only when no branch found a named namespace or a require
    // call.
    if (namespace == null && requireCall == null) {
      namespace = JSSymbolUtil.evaluateNamespaceLocally(expr);
    }
    // A plain type is rebuilt as a namespace type from its simple text, keeping source, context
    // and function inheritance; for example, text `a.b.C` becomes the qualified name a.b.C.
    if (namespace instanceof JSTypeImpl) {
      final JSQualifiedNameImpl fqn = JSQualifiedNameImpl.fromQualifiedName(namespace.getTypeText(JSType.TypeTextFormat.SIMPLE));
      namespace = JSNamedTypeFactory.createNamespace(fqn, namespace.getSource(), ((JSTypeImpl)namespace).getTypeContext(), true, ((JSTypeImpl)namespace).inheritsFunction());
    }

    if (requireCall == null) return namespace;

    // The result is the require type alone, the namespace alone when CommonJSUtil gives no require
    // type, or their common type when both exist.
    JSRequireCallExpressionType reexportType = CommonJSUtil.getTypeIfRequireCall(requireCall);

    return reexportType == null ? namespace :
                                  namespace == null ? reexportType : JSCompositeTypeImpl.getCommonType(namespace, reexportType, null, false);
  }

  /**
   * Returns true once the walk finds a require call, or an unqualified name resolving locally to
   * an initializer owner initialized with one. For `foo(lib)` with `var lib = require('x')`, the
   * result is true. The method sets the cached flag itself as well.
   */
  private static boolean referencesImport(@NotNull final JSExpression expression, @NotNull final JSFileCachedData cachedData) {
    final Ref<Boolean> referencesImport = Ref.create(Boolean.FALSE);
    expression.accept(new JSRecursiveWalkingElementVisitor() {
      @Override
      public void visitJSReferenceExpression(final JSReferenceExpression node) {
        final String referenceName = node.getReferenceName();

        if (node.getQualifier() == null && referenceName != null) {
          JSElement el = JSSymbolUtil.resolveLocallyIncludingDefinitions(referenceName, node);

          if (el instanceof JSInitializerOwner) {
            JSExpression initializer = ((JSInitializerOwner)el).getInitializer();

            if (initializer instanceof JSCallExpression && ((JSCallExpression)initializer).isRequireCall()) {
              referencesImport.set(Boolean.TRUE);
              stopWalking();
            }
          }
        }

        // After a match the walk has stopped, so the reference's children are not descended.
        if (referencesImport.get()) return;
        super.visitJSReferenceExpression(node);
      }

      @Override
      public void visitJSCallExpression(JSCallExpression node) {
        if (node.isRequireCall()) {
          referencesImport.set(Boolean.TRUE);
          stopWalking();
        } else {
          super.visitJSCallExpression(node);
        }
      }

      public boolean visitAsFunction(JSFunction node) {
        return true;
      }
    });

    if (referencesImport.get()) {
      cachedData.setReferencesImportInDefaultExport();
    }

    return referencesImport.get();
  }

  @Override
  public void visitES6ImportDeclaration(final ES6ImportDeclaration importDeclaration) {
    // The raw module text is recorded in addition to the unquoted from-clause path added by
    // processImportExportDeclaration.
    processImportExportDeclaration(importDeclaration);
    final String importModuleText = importDeclaration.getImportModuleText();
    if (importModuleText != null) {
      myCachedData.addReferencedPath(importModuleText);
    }
  }

  @Override
  public void visitES6ExportDeclaration(final ES6ExportDeclaration exportDeclaration) {
    processImportExportDeclaration(exportDeclaration);
  }

  @Override
  public void visitES6ExportDefaultAssignment(final ES6ExportDefaultAssignment node) {
    myCachedData.applyModuleStatus(JSFile.ModuleStatus.ES6);
    myCachedData.setHasES6Syntax();
    // Because children are skipped, a require call inside the default export does not change the
    // module status.
    setSkipChildren();
  }

  @Override
  public void visitES6ImportCall(ES6ImportCall importCall) {
    // Unlike the declarations, a dynamic import does not skip children, so its argument is still
    // visited.
    myCachedData.applyModuleStatus(JSFile.ModuleStatus.ES6);
    myCachedData.setHasES6Syntax();
  }

  @Override
  public void visitJSVariable(final JSVariable variable) {
    // Variables don't skip children, so an initializer such as `require('a')` still reaches
    // visitJSCallExpression.
    checkIfExportStatement(variable);
  }

  @Override
  public void visitJSClass(final JSClass jsClass) {
    checkIfExportStatement(jsClass);
    setSkipChildren();
  }

  @Override
  public void visitJSFunctionDeclaration(final JSFunction function) {
    checkIfExportStatement(function);
    setSkipChildren();
  }

  @Override
  public void visitTypeScriptModule(TypeScriptModule module) {
    checkIfExportStatement(module);
    setSkipChildren();
  }

  /**
   * Only an attribute list with the export keyword counts. That always sets ES6 syntax, but ES6
   * status only outside a TypeScriptModule scope, so `export` inside a TypeScript namespace body
   * leaves the module status unchanged.
   */
  private void checkIfExportStatement(@NotNull final JSAttributeListOwner node) {
    final JSAttributeList attributes = node.getAttributeList();
    if (attributes == null) return;

    final ASTNode exportKeyword = attributes.getNode().findChildByType(JSTokenTypes.EXPORT_KEYWORD);
    if (exportKeyword == null) return;

    myCachedData.setHasES6Syntax();

    PsiElement scope = JSUseScopeProvider.getLexicalScopeOrFile(node);
    if (!(scope instanceof TypeScriptModule)) {
      myCachedData.applyModuleStatus(JSFile.ModuleStatus.ES6);
    }
  }

  /**
   * Every import or export declaration marks ES6 status and syntax. The from-clause path is
   * recorded with its quotes removed and dropped if that leaves it empty. Children are then
   * skipped.
   */
  protected void processImportExportDeclaration(@NotNull final ES6ImportExportDeclaration importExportDeclaration) {
    myCachedData.applyModuleStatus(JSFile.ModuleStatus.ES6);
    myCachedData.setHasES6Syntax();
    final ES6FromClause fromClause = importExportDeclaration.getFromClause();
    if (fromClause != null) {
      final String path = fromClause.getReferenceText();
      if (path != null) {
        final String content = StringUtil.unquoteString(path);
        if (!StringUtil.isEmpty(content)) {
          myCachedData.addReferencedPath(content);
        }
      }
    }
    setSkipChildren();
  }
}
