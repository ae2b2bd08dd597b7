/*
 * Walks the syntax tree of a single function body and records facts about it for later lookups:
 * nested functions, whether `this` is used, return or yield types, `new` calls to the function's
 * own name, extend-style calls, and which parameters or outer variables appear in tests or as
 * arguments. The base visitor descends child by child through visitElement but skips nested
 * functions, attribute lists and doc comments. JSFunctionNodesCacheVisitor writes into a
 * JSFunctionCachedData and three caller-supplied collections. It reads the cached data's declared
 * parameter and variable name sets, so these must be filled before the walk starts.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSNodeVisitor;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSYieldExpression;
import com.intellij.lang.javascript.psi.types.JSIterableComponentTypeImpl;
import com.intellij.lang.javascript.psi.types.JSSimpleTypeBaseImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSTypeofTypeImpl;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.psi.PsiElement;

import gnu.trove.TObjectIntHashMap;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Turns JSNodeVisitor into a depth-first walk that stays inside the current function's own code.
 */
abstract class FunctionNodesVisitor extends JSNodeVisitor {

  /**
   * This override and the four below stop the walk at these nodes, so nested function bodies,
   * attribute lists and doc comments are not scanned as part of the enclosing function.
   */
  @Override
  public void visitFunctionExpression(ASTNode node) {
    // do not handle
  }

  @Override
  public void visitFunctionDeclaration(ASTNode node) {
    // do not handle
  }

  @Override
  public void visitFunctionProperty(ASTNode node) {
    // do not handle
  }

  @Override
  public void visitAttributeList(ASTNode node) {
    // do not handle
  }

  @Override
  public void visitDocComment(ASTNode node) {
    // do not handle
  }

  /**
   * Dispatches each direct child, from first to last, through visit, so nodes are handled in
   * source order.
   */
  public void visitElement(ASTNode node) {
    ASTNode elt = node.getFirstChildNode();
    while (elt != null) {

      visit(elt);
      elt = elt.getTreeNext();
    }
  }

  /**
   * Collects per-function data during one walk; each visit method records its facts and then calls
   * super so that the children are still visited.
   */
  static class JSFunctionNodesCacheVisitor extends FunctionNodesVisitor {
    /**
     * Used for isGenerator and getName, which decide how returns and yields are handled and which
     * `new` calls count as self-construction.
     */
    private JSFunctionBaseImpl myBase;
    private final JSFunctionCachedData myCachedData;
    /**
     * Receives the function nodes the walk does not enter, in source order.
     */
    private final List<JSFunction> myNestedFuns;
    /**
     * Holds one type per return or yield found, appended in the order they are met.
     */
    private final List<JSType> myEvaluatedReturnTypes;
    /**
     * Output map: a parameter name is put with value 1 when it is used as a test operand, an
     * argument or a property value.
     */
    private final TObjectIntHashMap<String> myDeclaredParameters;

    public JSFunctionNodesCacheVisitor(final JSFunctionBaseImpl base,
                                       JSFunctionCachedData cachedData,
                                       final List<JSFunction> nestedFuns,
                                       final List<JSType> evaluatedReturnTypes, final TObjectIntHashMap<String> declaredParameters) {
      myBase = base;
      myCachedData = cachedData;
      myNestedFuns = nestedFuns;
      myEvaluatedReturnTypes = evaluatedReturnTypes;
      myDeclaredParameters = declaredParameters;
    }

    /**
     * Sets the flag once `this` appears; it is never cleared, and visitReturnNode reads it for
     * `new` expressions that come later.
     */
    public void visitThisExpression(final ASTNode node) {
      myCachedData.referencesThis = true;
    }

    /**
     * Records the nested function but does not call super, so its body is left for its own walk.
     */
    @Override
    public void visitFunctionExpression(final ASTNode node) {
      myNestedFuns.add((JSFunction)node.getPsi());
    }

    @Override
    public void visitFunctionDeclaration(final ASTNode node) {
      myNestedFuns.add((JSFunction)node.getPsi());
    }

    @Override
    public void visitFunctionProperty(final ASTNode node) {
      myNestedFuns.add((JSFunction)node.getPsi());
    }

    /**
     * Marks operands of `||`, `&&` and comparisons against `undefined` as checked names; for
     * example, in `x || y` the first identifier-token child is passed to addRef.
     */
    @Override
    public void visitBinaryExpression(final ASTNode node) {
      ASTNode child = node.findChildByType(JSTokenTypes.OROR);
      if (child != null) {
        addRef(node);
      }
      else {
        child = node.findChildByType(JSTokenTypes.ANDAND);
        if (child != null) {
          addRef(node);
        } else {
          // For an equality such as `x === undefined`, the first identifier-token child after the
          // operator is the right operand.
          ASTNode childByType = node.findChildByType(JSTokenTypes.EQUALITY_OPERATIONS);
          if (childByType != null) {
            ASTNode identifier = node.findChildByType(JSVariableBaseImpl.IDENTIFIER_TOKENS_SET, childByType);
            if (identifier != null) {
              // Right operand is `undefined`, so addRef marks the left operand `x`.
              if (identifier.findChildByType(JSTokenTypes.UNDEFINED_KEYWORD) != null) {
                addRef(node);
              } else {
                // Reversed form `undefined == x`: the left operand holds `undefined`, so the right
                // operand is the one marked.
                ASTNode firstIdentifier = node.findChildByType(JSVariableBaseImpl.IDENTIFIER_TOKENS_SET);
                if (firstIdentifier != null && firstIdentifier.findChildByType(JSTokenTypes.UNDEFINED_KEYWORD) != null) {
                  addExpr(identifier);
                }
              }
            }
          }
        }
      }
      super.visitBinaryExpression(node);
    }

    /**
     * Both `typeof x` and `!x` test their operand, so it is marked like an `||` operand.
     */
    @Override
    public void visitPrefixExpression(final ASTNode node) {
      ASTNode child = node.findChildByType(JSTokenTypes.TYPEOF_KEYWORD);
      if (child == null) {
        child = node.findChildByType(JSTokenTypes.EXCL);
      }
      if (child != null) {
        addRef(node);
      }
      super.visitPrefixExpression(node);
    }

    /**
     * Marks the condition of an `if` when it is a bare name, such as `if (opts)`.
     */
    @Override
    public void visitIfStatement(final ASTNode node) {
      addRef(node);
      super.visitIfStatement(node);
    }

    /**
     * For `{key: value}`, finds the first identifier-token child after the name node and marks it,
     * unless it is the name node itself.
     */
    @Override
    public void visitProperty(final ASTNode node) {
      final ASTNode name = JSPropertyImpl.findNameIdentifier(node);
      if (name != null) {
        final ASTNode expr = node.findChildByType(JSVariableBaseImpl.IDENTIFIER_TOKENS_SET, name.getTreeNext());
        if (expr != null && expr != name) addExpr(expr);
      }
      super.visitProperty(node);
    }

    /**
     * Marks each argument in turn; each search starts after the previous match, so every
     * identifier-token child of the list is visited once.
     */
    @Override
    public void visitArgumentList(final ASTNode node) {
      ASTNode expr = node.findChildByType(JSVariableBaseImpl.IDENTIFIER_TOKENS_SET);
      while (expr != null) {
        addExpr(expr);
        final ASTNode treeNext = expr.getTreeNext();
        expr = treeNext != null ? node.findChildByType(JSVariableBaseImpl.IDENTIFIER_TOKENS_SET, treeNext) : null;
      }
      super.visitArgumentList(node);
    }

    /**
     * Yields give a generator its result types; a plain function's yields are ignored here.
     */
    @Override
    protected void visitYieldExpression(ASTNode node) {
      if (myBase.isGenerator()) {
        JSYieldExpression yieldExpression = (JSYieldExpression)node.getPsi();
        JSExpression expression = yieldExpression.getExpression();
        if (expression != null) {
          JSType type = visitReturnNode(node, expression);
          // `yield* expr` contributes the component type of the iterable rather than the iterable
          // itself.
          addTypeToReturnTypeCollection(!yieldExpression.isIterable() ? type : new JSIterableComponentTypeImpl(
            type, JSTypeSourceFactory.createTypeSource(expression, true)));
        }
      }
      super.visitYieldExpression(node);
    }

    /**
     * In a generator, `return` values are not added; only yields are.
     */
    @Override
    public void visitReturnStatement(final ASTNode node) {
      if (!myBase.isGenerator()) {
        addTypeToReturnTypeCollection(visitReturnNode(node, ((JSReturnStatement)node.getPsi()).getExpression()));
      }
      super.visitReturnStatement(node);
    }

    /**
     * Computes the type contributed by one return or yield, as a lazy typeof of the expression or
     * undefined for a bare `return;`.
     */
    @NotNull
    private JSType visitReturnNode(final ASTNode node, final JSExpression expression) {
      final ASTNode newExpr = node.findChildByType(JSElementTypes.NEW_EXPRESSIONS);
      if (newExpr != null) {
        ASTNode invoked = newExpr.findChildByType(JSElementTypes.REFERENCE_EXPRESSION);
        if (invoked != null) {
          final String text = invoked.getText();
          // A name that is a parameter or local variable is shadowed, so `new` on it is not a call
          // to this function.
          if (!myCachedData.declaredParameters.contains(text) && !myCachedData.declaredVariableNames.contains(text)) {
            if (text.equals(myBase.getName())) {
              // For `function F(){ if (!(this instanceof F)) return new F(); }`, `this` is met
              // before the return, so the flag becomes true; if `this` appears only after the
              // return, the flag recorded here is false.
              myCachedData.constructorCanBeInvokedWithoutNew = myCachedData.referencesThis;
            }
          }
        }
      }

      final JSSimpleTypeBaseImpl result = expression != null ?
                                  new JSTypeofTypeImpl(expression, JSTypeSourceFactory.createTypeSource(expression, true)) : new JSUndefinedType(JSTypeSourceFactory
                                         .createTypeSource(node.getPsi(), true));
      return result;
    }

    /**
     * JSTypeUtils.addPossibleOption is given the current list and the new type and returns the
     * types to append; only those are added.
     */
    private void addTypeToReturnTypeCollection(JSType returnType) {
      final List<JSType> newTypes = JSTypeUtils.addPossibleOption(myEvaluatedReturnTypes, returnType);
      myEvaluatedReturnTypes.addAll(newTypes);
    }

    /**
     * For an extend-style call such as `extend(Target, Source)`, maps the unqualified second
     * argument's name to the first argument in extensionSymbols.
     */
    @Override
    public void visitCallExpression(final ASTNode node) {
      final PsiElement callExpression = node.getPsi();
      final JSExpression methodExpression = ((JSCallExpression)callExpression).getMethodExpression();
      if (methodExpression instanceof JSReferenceExpression) {
        String calledMethodName = ((JSReferenceExpression)methodExpression).getReferenceName();

        if (JSSymbolUtil.isExtendCall(((JSReferenceExpression)methodExpression).getQualifier_2(), calledMethodName, null)) {
          JSExpression[] arguments = ((JSCallExpression)callExpression).getArguments();
          if (arguments.length >= 2 && arguments[0] instanceof JSReferenceExpression && arguments[1] instanceof JSReferenceExpression) {
            JSReferenceExpression extensionSymbol = (JSReferenceExpression)arguments[1];
            // A qualified second argument such as `ns.Source` is skipped; only a bare name can be
            // used as the map key.
            if (extensionSymbol.getQualifier_2() == null) {
              myCachedData.extensionSymbols.put(extensionSymbol.getReferenceName(), (JSReferenceExpression)arguments[0]);
            }
          }
        }
      }
      super.visitCallExpression(node);
    }

    /**
     * Marks the first identifier-token child of a test node; for a binary inside another binary,
     * such as the inner `b && c` in `a || b && c`, it also marks the expression after that
     * operand.
     */
    private void addRef(final ASTNode ref) {
      final ASTNode firstExpr = ref.findChildByType(JSVariableImpl.IDENTIFIER_TOKENS_SET);

      addExpr(firstExpr);
      if (firstExpr != null && ref.getElementType() == JSElementTypes.BINARY_EXPRESSION) {
        final ASTNode treeParent = ref.getTreeParent();
        if (treeParent.getElementType() == JSElementTypes.BINARY_EXPRESSION) {
          final ASTNode treeNext = firstExpr.getTreeNext();
          if (treeNext != null) {
            addExpr(ref.findChildByType(JSElementTypes.EXPRESSIONS, treeNext));
          }
        }
      }
    }

    /**
     * Records only unqualified single-token references such as `x`; `a.b` and null are ignored.
     */
    private void addExpr(final ASTNode expr) {
      if (expr == null) return;
      if (expr.getElementType() == JSElementTypes.REFERENCE_EXPRESSION && expr.findChildByType(JSTokenTypes.DOT) == null) {
        final ASTNode node = expr.getFirstChildNode();
        if (node.getTreeNext() == null) {
          final String text = node.getText();
          // A parameter counts only when no local variable of the same name shadows it.
          if (myCachedData.declaredParameters.contains(text) && !myCachedData.declaredVariableNames.contains(text)) {
            myDeclaredParameters.put(text, 1);
          }
          else if (myCachedData.referencedVariableNames.contains(text) && !myCachedData.declaredVariableNames.contains(text)) {
            myCachedData.referencedVariableNames.put(text, 1);
          }
        }
      }
    }
  }
}
