/*
 * Walks the syntax tree of one function body and records what it finds in a JSFunctionCachedData
 * and in lists owned by the caller. While walking, the visit callbacks only set flags in a
 * per-name usage record, fill the return-type lists, or add nested functions to the caller's list;
 * the bodies of those nested functions are not descended into. After the walk,
 * summarizeNamesUsages turns the flags into declared, referenced and optional-use name sets.
 * getReturnTypeFromEvaluated merges the collected return and yield types and wraps the result for
 * async or generator functions.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSRecursiveNodeVisitor;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSIfStatement;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSSwitchStatement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSYieldExpression;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSAsyncReturnType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSGeneratorReturnType;
import com.intellij.lang.javascript.psi.types.JSIterableComponentTypeImpl;
import com.intellij.lang.javascript.psi.types.JSLiteralType;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.TObjectIntHashMap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * All state builds up across the visit callbacks, so the summary and return-type methods give
 * complete results only once the traversal has finished.
 */
public class JSFunctionNodesVisitor extends JSRecursiveNodeVisitor {
  private final JSFunctionBaseImpl myBase;
  private final JSFunctionCachedData myCachedData;

  /**
   * Owned by the caller; nested function expressions, declarations and function properties are
   * appended here instead of being visited.
   */
  private final List<? super JSFunction> myNestedFuns;
  /**
   * Holds types from return statements of ordinary functions and, for generators, the types of
   * yielded expressions.
   */
  private final List<JSType> myEvaluatedReturnTypes;
  /**
   * Used only for generators: holds the types of their return statements, kept apart from the
   * yielded types.
   */
  private final List<JSType> myEvaluatedGeneratorReturnTypes;

  /**
   * Keyed by identifier text, so a declaration and a use of the same name share one record;
   * insertion order makes the summary walk names in first-seen order.
   */
  private final LinkedHashMap<String, UnqualifiedNamesUsages> myUnqualifiedNamesUsages;

  public JSFunctionNodesVisitor(JSFunctionBaseImpl functionBase, JSFunctionCachedData cachedData, List<? super JSFunction> nestedFuns) {
    myBase = functionBase;
    myCachedData = cachedData;
    myNestedFuns = nestedFuns;
    myEvaluatedReturnTypes = new ArrayList<>();
    myEvaluatedGeneratorReturnTypes = new ArrayList<>();
    myUnqualifiedNamesUsages = new LinkedHashMap<>();
  }

  /**
   * Adds the type directly, without the addPossibleOption merge that return statements go through.
   */
  public void appendReturnType(JSType returnType) {
    myEvaluatedReturnTypes.add(returnType);
  }

  /**
   * Left empty so the attribute list's children are not visited and names in it are not recorded.
   */
  @Override
  public void visitAttributeList(ASTNode attrList) {
  }

  @Override
  public void visitDocComment(ASTNode comment) {
  }

  @Override
  protected void visitDestructuringParameter(ASTNode parameter) {
    // Visits a destructuring parameter as a plain element, so the names inside it go through the
    // ordinary visit methods instead of visitParameter.
    super.visitElement(parameter); // pretend that its not parameter
  }

  @Override
  public void visitParameter(ASTNode parameter) {
    // If no name identifier is found, the first child's text is used. There is no super call, so
    // child nodes such as a default value are not scanned.
    ASTNode nameIdentifierNode = JSParameterImpl.findParameterNameIdentifier(parameter);
    if (nameIdentifierNode == null) nameIdentifierNode = parameter.getFirstChildNode();

    UnqualifiedNamesUsages nameUsages = getOrCreateUnqualifiedNameUsages(nameIdentifierNode.getText());
    nameUsages.hasDeclaredParameter = true;
  }

  @Override
  public void visitVariable(ASTNode variableNode) {
    // Calls super first so the children, such as the initializer, are visited; a variable without
    // a name identifier adds nothing here.
    super.visitVariable(variableNode);

    ASTNode nameIdentifierNode = JSVariableBaseImpl.findVariableNameIdentifier(variableNode);
    if (nameIdentifierNode != null) {
      UnqualifiedNamesUsages nameUsages = getOrCreateUnqualifiedNameUsages(nameIdentifierNode.getText());
      nameUsages.hasDeclaredVariable = true;
    }
  }

  @Override
  public void visitReferenceExpression(ASTNode referenceExpr) {
    // Only a reference with no child expression, that is with no qualifier, inside JS code is
    // treated as a bare name.
    if (referenceExpr.findChildByType(JSExtendedLanguagesTokenSetProvider.EXPRESSIONS) == null && JSFunctionBaseImpl.isInJS(referenceExpr)) {
      ASTNode identifierNode = referenceExpr.getFirstChildNode();

      // A single child node means a plain identifier such as `foo`; it is recorded and the method
      // returns, since there is nothing below it to visit.
      if (identifierNode != null && identifierNode.getTreeNext() == null) {
        final String nodeText = identifierNode.getText();
        UnqualifiedNamesUsages nameUsages = getOrCreateUnqualifiedNameUsages(nodeText);
        nameUsages.isReferenced = true;
        return;
      }
    }

    // Qualified or non-JS references are walked normally so that their qualifier parts are still
    // visited.
    super.visitReferenceExpression(referenceExpr);
  }

  @Override
  public void visitThisExpression(ASTNode node) {
    // summarizeNamesUsages later copies this flag into constructorCanBeInvokedWithoutNew.
    myCachedData.referencesThis = true;
  }

  @Override
  public void visitFunctionExpression(ASTNode funExpr) {
    // There is no super call, so the nested body's returns, `this` uses and names do not count for
    // this function.
    myNestedFuns.add((JSFunction)funExpr.getPsi());
  }

  @Override
  public void visitFunctionDeclaration(ASTNode funDecl) {
    myNestedFuns.add((JSFunction)funDecl.getPsi());

    // A declared function's name counts as a local variable, so references to it are not recorded
    // as outer names.
    ASTNode nameIdentifierNode = JSPsiImplUtils.findNameIdentifierOfFunction(funDecl);
    if (nameIdentifierNode != null) {
      UnqualifiedNamesUsages nameUsages = getOrCreateUnqualifiedNameUsages(nameIdentifierNode.getText());
      nameUsages.hasDeclaredVariable = true;
    }
  }

  @Override
  public void visitFunctionProperty(ASTNode funProperty) {
    myNestedFuns.add((JSFunction)funProperty.getPsi());
  }

  @Override
  public void visitBinaryExpression(ASTNode expr) {
    ASTNode opNode;

    // For `a || b` and `a && b`, addRef marks the left operand, and in nested binaries the next
    // operand too, as optional candidates.
    if ((opNode = expr.findChildByType(JSTokenTypes.OROR)) != null) {
      addRef(expr);
    }
    else if ((opNode = expr.findChildByType(JSTokenTypes.ANDAND)) != null) {
      addRef(expr);
    }
    else if ((opNode = expr.findChildByType(JSTokenTypes.EQUALITY_OPERATIONS)) != null) {
      // opExpr is the first operand after the operator. `x === undefined` marks x through addRef,
      // while `undefined == x` marks x through addExpr.
      ASTNode opExpr = expr.findChildByType(JSVariableBaseImpl.IDENTIFIER_TOKENS_SET, opNode);

      if (opExpr != null) {
        if (opExpr.findChildByType(JSTokenTypes.UNDEFINED_KEYWORD) != null) {
          addRef(expr);
        }
        else {
          ASTNode firstExpr = expr.findChildByType(JSVariableBaseImpl.IDENTIFIER_TOKENS_SET);
          if (firstExpr != null && firstExpr.findChildByType(JSTokenTypes.UNDEFINED_KEYWORD) != null) {
            addExpr(opExpr);
          }
        }
      }
    }

    super.visitBinaryExpression(expr);
  }

  @Override
  public void visitPrefixExpression(ASTNode expr) {
    ASTNode node;

    // For `typeof x` or `!x`, the operand is marked as an optional candidate.
    if ((node = expr.findChildByType(JSTokenTypes.TYPEOF_KEYWORD)) == null) {
      node = expr.findChildByType(JSTokenTypes.EXCL);
    }
    if (node != null) {
      addRef(expr);
    }
    super.visitPrefixExpression(expr);
  }

  @Override
  public void visitIfStatement(ASTNode statement) {
    // Marks the first matching child, such as the condition `x` in `if (x)`, as an optional
    // candidate.
    addRef(statement);
    super.visitIfStatement(statement);
  }

  @Override
  public void visitProperty(ASTNode property) {
    ASTNode nameIdentifier = JSPropertyImpl.findNameIdentifier(property);

    if (nameIdentifier != null) {

      // The search starts after the property name, so in `{key: value}` only a bare reference used
      // as the value is marked.
      ASTNode initializer = property.findChildByType(JSVariableBaseImpl.IDENTIFIER_TOKENS_SET, nameIdentifier.getTreeNext());
      if (initializer != null && initializer != nameIdentifier) {
        addExpr(initializer);
      }
    }
    super.visitProperty(property);
  }

  @Override
  public void visitArgumentList(ASTNode node) {
    // Marks every matching argument, so in `f(a, b)` both a and b become optional candidates; each
    // search resumes from the node after the last match.
    ASTNode child = node.findChildByType(JSVariableBaseImpl.IDENTIFIER_TOKENS_SET);

    while (child != null) {
      addExpr(child);
      ASTNode next = child.getTreeNext();
      child = next != null ? node.findChildByType(JSVariableBaseImpl.IDENTIFIER_TOKENS_SET, next) : null;
    }
    super.visitArgumentList(node);
  }

  @Override
  protected void visitYieldExpression(ASTNode yieldExprNode) {
    // Yield types are collected only for generators, but super still walks the yield in every
    // case.
    if (myBase.isGenerator()) {
      JSYieldExpression yieldExpr = (JSYieldExpression)yieldExprNode.getPsi();
      JSExpression expr = yieldExpr.getExpression();

      if (expr != null) {
        JSType typeFromReturnedExpr = visitReturnNode(yieldExprNode, expr);
        if (typeFromReturnedExpr != null) {
          // For `yield* expr`, the type is wrapped as the component type of the iterable, not the
          // iterable itself.
          addTypeToReturnTypeCollection(yieldExpr.isIterable() ?
                                        new JSIterableComponentTypeImpl(typeFromReturnedExpr,
                                                                        JSTypeSourceFactory.createTypeSource(expr, true)) :
                                        typeFromReturnedExpr, myEvaluatedReturnTypes);
        }
      }
    }
    super.visitYieldExpression(yieldExprNode);
  }

  @Override
  public void visitReturnStatement(ASTNode returnStatement) {
    JSReturnStatement returnStatementPsi = (JSReturnStatement) returnStatement.getPsi();
    final JSType typeFromReturnedExpr = visitReturnNode(returnStatement, returnStatementPsi.getExpression());
    if (typeFromReturnedExpr != null) {
      // In generators, returned values go to the generator list, because the main list holds the
      // yielded types.
      addTypeToReturnTypeCollection(typeFromReturnedExpr, myBase.isGenerator() ? myEvaluatedGeneratorReturnTypes : myEvaluatedReturnTypes);
    }
    super.visitReturnStatement(returnStatement);
  }

  @Nullable
  protected JSType visitReturnNode(@NotNull ASTNode returnStatement,
                                   @Nullable JSExpression expression) {
    // `return new Foo()` inside a function named Foo marks Foo, which lets summarizeNamesUsages
    // decide whether calling without new is allowed.
    if (expression instanceof JSNewExpression) {
      JSExpression invoked = ((JSNewExpression)expression).getMethodExpression();
      if (invoked instanceof JSReferenceExpression && ((JSReferenceExpression)invoked).getQualifier() == null) {
        String text = invoked.getText();
        if (text.equals(myBase.getName())) {
          UnqualifiedNamesUsages value = getOrCreateUnqualifiedNameUsages(text);
          value.isReturnedInNew = true;
        }
      }
    }
    return getTypeFromReturnedExpression(returnStatement, expression);
  }

  @Nullable
  protected JSType getTypeFromReturnedExpression(@NotNull ASTNode returnStatement, @Nullable JSExpression expr) {
    // Protected, so a subclass can change how a returned expression is typed.
    return JSDialectSpecificHandlersFactory.forElement(expr).getTypeHelper().getTypeForIndexing(expr, returnStatement.getPsi());
  }

  private static void addTypeToReturnTypeCollection(@NotNull final JSType returnType, @NotNull final List<JSType> typeCollection) {
    // Merges the new type with the existing options, then replaces the list's contents in place so
    // the field keeps the same list object.
    final List<JSType> newTypes = JSTypeUtils.addPossibleOption(typeCollection, returnType);
    typeCollection.clear();
    typeCollection.addAll(newTypes);
  }

  @Nullable
  public JSType getReturnTypeFromEvaluated() {
    // Only the main list may gain an implicit void; the generator list passes false, so it yields
    // null instead.
    return wrapTypeIfNeeded(
      addReturnTypeFromEvaluated(myEvaluatedReturnTypes, true),
      addReturnTypeFromEvaluated(myEvaluatedGeneratorReturnTypes, false)
    );
  }

  @Nullable
  private JSType wrapTypeIfNeeded(@Nullable JSType type, @Nullable JSType typeForGenerator) {
    final boolean isGenerator = myBase.isGenerator();
    final boolean isAsync = ES6PsiUtil.isAsyncContext(myBase);

    // A non-generator async function gets an async wrapper around the type, falling back to any
    // when the type is null; an async generator goes to the generator branch with isAsync set.
    if (isAsync && !isGenerator) {
      return new JSAsyncReturnType(JSTypeSourceFactory.createTypeSource(myBase, true), type != null ? type : JSAnyType.get(myBase, true));
    }
    if (isGenerator) {
      // The first type argument is the yielded type and the second is the returned type.
      return new JSGeneratorReturnType(JSTypeSourceFactory.createTypeSource(myBase, true), type, typeForGenerator, isAsync);
    }
    // A TypeScript function with a body, no collected type and not marked as a constructor is
    // typed void.
    if (type == null && DialectDetector.isTypeScript(myBase) && myBase.getBlock() != null && !myCachedData.constructor) {
      return new JSVoidType(JSTypeSourceFactory.createTypeSource(myBase, true));
    }
    return type;
  }

  @Nullable
  protected JSType addReturnTypeFromEvaluated(List<JSType> types, boolean canBeVoid) {
    // Setters never get an inferred return type.
    if (myBase.isSetProperty()) {
      return null;
    }

    if (myBase.isShorthandArrowFunction()) {
      if (types.isEmpty()) {
        // could really be the case in unfinished declaration such as
        // let a = () => whateve<caret>
        return null;
      }
      // short-hand have no explicit return statement but they return expr type
      return allowLiteralWidening(types.get(0));
    }

    JSBlockStatement blockStatement = myBase.getBlock();
    if (blockStatement == null) {
      return null;
    }

    JSSourceElement[] statements = blockStatement.getStatementListItems();
    if (statements.length == 0) {
      return null;
    }

    // Void is added when nothing was collected, or when a plain JS non-generator body can reach
    // its end. Example: `function f(x){ if (x) return 1; }` gives [1, void], which becomes a union
    // of 1 and undefined.
    if (types.isEmpty() ||
        (!myBase.isGenerator() && !DialectDetector.isTypeScript(myBase) && hasImplicitReturnStatement(blockStatement))
      ) {
      if (!canBeVoid) {
        return null;
      }
      types.add(new JSVoidType(JSTypeSourceFactory.createTypeSource(myBase, true)));
    }
    // A single type is returned as is, so a lone void stays void; in a union, void is turned into
    // undefined by the conversion below.
    if (types.size() == 1) return allowLiteralWidening(types.get(0));

    return new JSCompositeTypeImpl(JSTypeSourceFactory.createTypeSource(myBase, true), convertVoidToUndefined(types));
  }

  @NotNull
  private static List<JSType> convertVoidToUndefined(@NotNull final List<JSType> types) {
    return ContainerUtil.map(types, el -> el instanceof JSVoidType ? new JSUndefinedType(el.getSource()) : el);
  }

  /**
   * Returns true when control can reach the end of the element without a return. In a block, only
   * the last statement counts, skipping trailing non-statement children, and an empty block gives
   * true. For example, `if (a) return 1; else return 2;` gives false, while a missing else, a loop
   * or an expression statement gives true.
   */
  private static boolean hasImplicitReturnStatement(@NotNull final PsiElement element) {
    if (element instanceof JSBlockStatement) {
      PsiElement child = element.getLastChild();
      while(child != null && !(child instanceof JSStatement)) {
        child = child.getPrevSibling();
      }
      return child == null || hasImplicitReturnStatement(child);
    } else if (element instanceof JSIfStatement) {
      final JSStatement then = ((JSIfStatement)element).getThen();
      final JSStatement anElse = ((JSIfStatement)element).getElse();
      return then == null || anElse == null || hasImplicitReturnStatement(then) || hasImplicitReturnStatement(anElse);
    } else if (element instanceof JSReturnStatement) {
      return false;
    } else if (element instanceof JSSwitchStatement) {
      // switch is treated as always returning a value
      return false;
    }
    return true;
  }

  private static JSType allowLiteralWidening(JSType type) {
    // Literal types are copied with widening allowed; every other type is returned unchanged.
    return type instanceof JSLiteralType ? ((JSLiteralType)type).copyWithAllowWidening(true) : type;
  }

  private void addRef(ASTNode expr) {
    ASTNode firstChild = expr.findChildByType(JSVariableBaseImpl.IDENTIFIER_TOKENS_SET);

    addExpr(firstChild);

    // When a binary expression sits inside another binary expression, the operand after the first
    // one is marked as well.
    if (firstChild != null && expr.getElementType() == JSElementTypes.BINARY_EXPRESSION) {
      ASTNode parent = expr.getTreeParent();
      if (parent.getElementType() == JSElementTypes.BINARY_EXPRESSION) {
        ASTNode treeNext = firstChild.getTreeNext();
        if (treeNext != null) {
          addExpr(expr.findChildByType(JSExtendedLanguagesTokenSetProvider.EXPRESSIONS, treeNext));
        }
      }
    }
  }

  private void addExpr(ASTNode expr) {
    // Only an unqualified reference whose single child is the identifier counts; anything else,
    // including null, is ignored.
    if (expr != null && expr.getElementType() == JSElementTypes.REFERENCE_EXPRESSION && JSReferenceExpressionImpl.getQualifierNode(expr) == null) {
      ASTNode identifier = expr.getFirstChildNode();

      if (identifier.getTreeNext() == null) {
        String ref = identifier.getText();
        UnqualifiedNamesUsages nameUsages = getOrCreateUnqualifiedNameUsages(ref);
        nameUsages.isOptionalCandidate = true;
      }
    }
  }

  /**
   * Must run after the traversal. Parameters go to declaredParameters and local names get 0 in
   * declaredVariableNames. Names referenced but not declared locally get 0 in
   * referencedVariableNames, raised to 1 if also an optional candidate. An optional candidate that
   * is a parameter and not redeclared gets 1 in the caller's map. Example: `if (g) g();` with g
   * undeclared gives g=1.
   */
  void summarizeNamesUsages(final TObjectIntHashMap<String> declaredParameters) {
    for (Map.Entry<String, UnqualifiedNamesUsages> nameEntry : myUnqualifiedNamesUsages.entrySet()) {
      final String name = nameEntry.getKey();
      final UnqualifiedNamesUsages namesUsages = nameEntry.getValue();

      if (namesUsages.hasDeclaredParameter) {
        myCachedData.declaredParameters.add(name);
      }
      if (namesUsages.hasDeclaredVariable) {
        myCachedData.declaredVariableNames.put(name, 0);
      }
      if (namesUsages.isReferenced && !namesUsages.hasDeclaredVariable && !namesUsages.hasDeclaredParameter) {
        myCachedData.referencedVariableNames.put(name, 0);
      }
      if (namesUsages.isOptionalCandidate) {
        if (namesUsages.hasDeclaredParameter && !namesUsages.hasDeclaredVariable) {
          declaredParameters.put(name, 1);
        }
        else if (!namesUsages.hasDeclaredVariable) {
          myCachedData.referencedVariableNames.put(name, 1);
        }
      }
      if (namesUsages.isReturnedInNew && !namesUsages.hasDeclaredParameter && !namesUsages.hasDeclaredVariable) {
        // Uses the referencesThis value gathered during the walk.
        myCachedData.constructorCanBeInvokedWithoutNew = myCachedData.referencesThis;
      }
    }
  }

  @NotNull
  private UnqualifiedNamesUsages getOrCreateUnqualifiedNameUsages(@NotNull final String name) {
    UnqualifiedNamesUsages value = myUnqualifiedNamesUsages.get(name);

    if (value == null) {
      value = new UnqualifiedNamesUsages();
      myUnqualifiedNamesUsages.put(name, value);
    }
    return value;
  }

  /**
   * All flags start false and are only ever set to true.
   */
  private static class UnqualifiedNamesUsages {
    boolean hasDeclaredParameter;
    boolean hasDeclaredVariable;
    boolean isReferenced;
    boolean isOptionalCandidate;
    boolean isReturnedInNew;
  }
}
