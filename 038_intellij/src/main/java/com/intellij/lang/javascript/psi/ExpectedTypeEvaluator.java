/*
 * Works out the type that a JavaScript or TypeScript element is expected to have, or its
 * contextual type, from where it sits in the syntax tree. An evaluator is built for one element
 * and one kind. findExpectedType first asks framework-specific handlers; if none answers, it lets
 * the element's grandparent accept this visitor, so only the visit method for that grandparent's
 * node type runs and stores a type with setResult. Many visit methods first ask the dialect
 * handler factory for the expected type of the enclosing expression and then narrow it to this
 * position, such as an array element, an object property, a function's return value or a call
 * argument. Call arguments are resolved to candidate functions and overloads, gathered as
 * JSTypeWithSignature values, and then reduced to one type or kept as an overload contextual type.
 * The kind decides which rules apply: EXPECTED adds guesses such as Boolean, Error and number,
 * while the contextual kinds skip types inferred from code.
 */
package com.intellij.lang.javascript.psi;

import com.intellij.codeInsight.completion.CompletionUtilCoreImpl;
import com.intellij.javascript.JSFunctionWithSubstitutor;
import com.intellij.lang.Language;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.documentation.JSDocumentationProcessor;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.ecmascript6.TypeScriptSignatureChooser;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.ecmascript6.types.JSTypeSignatureChooser;
import com.intellij.lang.javascript.ecmascript6.types.JSTypeWithSignature;
import com.intellij.lang.javascript.ecmascript6.types.OverloadStrictness;
import com.intellij.lang.javascript.ecmascript6.types.TypeScriptOverloadContextualType;
import com.intellij.lang.javascript.frameworks.JSFrameworkSpecificHandlersFactory;
import com.intellij.lang.javascript.psi.ecma6.ES6TaggedTemplateExpression;
import com.intellij.lang.javascript.psi.ecma6.JSComputedPropertyNameOwner;
import com.intellij.lang.javascript.psi.ecma6.JSStringTemplateExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCastExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptImplicitOverloadedAliasElement;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.impl.JSVariableBaseImpl;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSArrayType;
import com.intellij.lang.javascript.psi.types.JSArrayTypeImpl;
import com.intellij.lang.javascript.psi.types.JSCodeBasedType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeFactory;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSLiteralType;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSSpreadType;
import com.intellij.lang.javascript.psi.types.JSTupleType;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.psi.types.JSUnionOrIntersectionType;
import com.intellij.lang.javascript.psi.types.JSUnionType;
import com.intellij.lang.javascript.psi.types.JSUtilType;
import com.intellij.lang.javascript.psi.types.JSWidenType;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeMemberParser;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A visitor with one mutable result, bound to a single element and kind at construction. Visit
 * methods find myParent's slot by comparing the grandparent's children with myParent by identity
 * (==). A later setResult replaces an earlier one, so within one visit method the last write wins.
 */
public class ExpectedTypeEvaluator extends JSElementVisitor {
  /**
   * The element whose expected type is sought. Visit methods compare children of the visited node
   * against it to learn whether it is a condition, an operand, an argument and so on.
   */
  protected final PsiElement myParent;
  protected final JSExpectedTypeKind myExpectedTypeKind;
  /**
   * Read once in the constructor. findExpectedType dispatches on it, and several rules use it as
   * the source element of the types they create.
   */
  protected final PsiElement myGrandParent;
  /**
   * Stays null until a visit method sets it; a null result means no expected type was found.
   */
  private JSType myResult;

  public ExpectedTypeEvaluator(@NotNull PsiElement parent, @NotNull JSExpectedTypeKind expectedTypeKind) {
    myParent = parent;
    myExpectedTypeKind = expectedTypeKind;
    myGrandParent = myParent.getParent();
  }

  /**
   * Climbs one level of the tree: it asks the dialect-specific factory for the expected type of an
   * enclosing expression. Nested constructs such as parentheses inside array literals therefore
   * recurse once per level.
   */
  private static JSType findExpectedTypeWithNewEvaluator(@NotNull JSExpression parent, @NotNull JSExpectedTypeKind kind) {
    return JSDialectSpecificHandlersFactory.findExpectedType(parent, kind);
  }

  /**
   * Protected so that subclasses which override visit methods or hooks can replace the result.
   */
  protected void setResult(@Nullable JSType result) {
    myResult = result;
  }

  /**
   * Lets subclasses and the merging logic read what an earlier step produced.
   */
  protected JSType getResult() {
    return myResult;
  }

  /**
   * The framework handlers are queried in extension order, and the first non-null answer is
   * returned at once. It bypasses both the visitor and the contextual conversion. The JSExpression
   * overload of the handler is used whenever myParent is an expression.
   */
  @Nullable
  public JSType findExpectedType() {
    Language language = myParent.getLanguage();
    // framework-specific handlers take precedence over the generic evaluation
    JSType typeFromFramework = JSFrameworkSpecificHandlersFactory.EP_NAME.allForLanguage(language).stream()
      .map(
        factory -> myParent instanceof JSExpression ?
                   factory.findExpectedType((JSExpression)myParent, myExpectedTypeKind) : factory.findExpectedType(myParent, myExpectedTypeKind)
      ).filter(Objects::nonNull).findFirst().orElse(null);
    if (typeFromFramework != null) return typeFromFramework;
    // Node types with no matching visit method leave the result null, so the method then returns
    // null.
    myGrandParent.accept(this);
    JSType result = getResult();
    return convertToContextual(result);
  }

  /**
   * Applies to the CONTEXTUAL kind only; every other kind gets the type back unchanged. When the
   * expanded and optimized form is a union and the original type is a TypeScript type, the members
   * are regrouped into a contextual union that is sourced strictly at myParent.
   */
  @Nullable
  private JSType convertToContextual(@Nullable JSType type) {
    if (myExpectedTypeKind == JSExpectedTypeKind.CONTEXTUAL) {
      JSType expanded = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(type);
      // isTypeScript is asked of the original type, not of the expanded one. A null type never
      // reaches it, because the instanceof test fails first.
      if (expanded instanceof JSUnionType && type.isTypeScript()) {
        return JSCompositeTypeFactory.createContextualUnionType(((JSUnionType)expanded).getTypes(), JSTypeSourceFactory.createTypeSource(myParent, true));
      }
    }
    return type;
  }

  /**
   * For a shorthand arrow such as x => expr, myParent is the body expression, so it receives the
   * function's expected return type. The body is passed both as the returned expression and as the
   * source node. Block-bodied functions fall through to the default visitor behavior.
   */
  @Override
  public void visitJSFunctionExpression(JSFunctionExpression node) {
    if (node.isShorthandArrowFunction()) {
      JSExpression returnExpression = JSPsiImplUtils.tryGetArrowFunctionReturnExpression(node);
      if (returnExpression != null) {
        appendExpectedReturnType(returnExpression, returnExpression, node);
      }
    } else {
      super.visitJSFunctionExpression(node);
    }
  }

  /**
   * The operand of a spread receives an array of whatever the spread position expects. For
   * example, if ...xs sits where a string is expected, xs gets string[], sourced strictly at the
   * spread expression.
   */
  @Override
  public void visitJSSpreadExpression(JSSpreadExpression spreadExpression) {
    JSType spreadExpectedType = findExpectedTypeWithNewEvaluator(spreadExpression, myExpectedTypeKind);
    if (spreadExpectedType != null) {
      setResult(new JSArrayTypeImpl(spreadExpectedType, JSTypeSourceFactory.createTypeSource(spreadExpression, true)));
    }
    // The super call runs after the result is set, so the default visitor behavior cannot stop the
    // array type from being stored.
    super.visitJSSpreadExpression(spreadExpression);
  }

  @Override
  public void visitJSReturnStatement(JSReturnStatement node) {
    // The search starts from the return statement itself, so the function found is the one that
    // directly contains it.
    JSFunction fun = (JSFunction)PsiTreeUtil.getContextOfType(myGrandParent, JSFunction.class);
    if (fun == null) return;
    // For contextual kinds, a function declaration (a function that is not an expression) with no
    // return type annotation yields nothing. Function expressions and arrows go on, because their
    // return type can come from their own context.
    if (!(fun instanceof JSExpression) && myExpectedTypeKind.isContextual() && fun.getReturnTypeElement() == null) {
      return;
    }
    appendExpectedReturnType(node.getExpression(), node, fun);
  }

  /**
   * The kind picks the rule. The EXPECTED path needs the returned expression in order to detect a
   * return type derived from that same expression; the contextual path does not.
   */
  private void appendExpectedReturnType(@Nullable JSExpression expression, PsiElement sourceNode, JSFunction fun) {
    if (myExpectedTypeKind == JSExpectedTypeKind.EXPECTED) appendReturnResultForExpected(expression, sourceNode, fun);
    if (myExpectedTypeKind.isContextual()) appendReturnResultForContextual(sourceNode, fun);
  }

  /**
   * When the return type is missing, or is inferred from code anywhere inside a union, the
   * enclosing function expression's own expected type is used instead. A declared return type
   * counts only when its source is strict; otherwise the result is left as it is.
   */
  private void appendReturnResultForContextual(PsiElement sourceNode, JSFunction fun) {
    final JSType returnType = getReturnTypeUnwrappingAsync(fun);

    if (returnType == null || isInferredReturnType(returnType)) {
      addTypeFromFunctionExpression(sourceNode, fun);
    }
    else {
      final JSTypeSource typeSource = returnType.getSource();
      if (typeSource.isStrict()) {
        setResult(returnType);
      }
    }
  }

  /**
   * For async functions a Promise<T> return type yields T. If the type is not a promise, or is
   * null, the declared type is returned as it is.
   */
  @Nullable
  private static JSType getReturnTypeUnwrappingAsync(JSFunction fun) {
    final JSType type = fun.getReturnType();
    if (fun.isAsync()) {
      @Nullable final JSType promiseComponentType =
        type == null ? null : JSTypeUtils.getPromiseComponentTypeOrNull(type);
      if (promiseComponentType != null) return promiseComponentType;
    }
    return type;
  }

  /**
   * Checks union members recursively, so number | (a type inferred from code) still counts as
   * inferred.
   */
  private static boolean isInferredReturnType(@Nullable JSType returnType) {
    if (returnType instanceof JSCodeBasedType) {
      return true;
    }
    if (returnType instanceof JSUnionType) {
      return ((JSUnionType)returnType).getTypes().stream().anyMatch(ExpectedTypeEvaluator::isInferredReturnType);
    }
    return false;
  }

  /**
   * Only a strict return type is used. If its source element is the returned expression itself,
   * with parentheses removed, the return type was built from that very expression and would only
   * echo it, so the context of the function expression is consulted instead.
   */
  private void appendReturnResultForExpected(JSExpression expression, PsiElement sourceNode, JSFunction fun) {
    final JSType returnType = getReturnTypeUnwrappingAsync(fun);
    // When returnType is null, typeSource is null too; the && on the next line keeps isStrict from
    // being called on it.
    final JSTypeSource typeSource = returnType != null ? returnType.getSource() : null;
    if (returnType != null && typeSource.isStrict()) {
      final PsiElement sourceElement = typeSource.getSourceElement();
      if (sourceElement != null && sourceElement.equals(JSUtils.unparenthesize(expression))) {
        addTypeFromFunctionExpression(sourceNode, fun);
      } else {
        setResult(returnType);
      }
    }
  }

  /**
   * Only function expressions and arrows take a type from their context; declarations add nothing.
   * A single function type gives its return type directly. Otherwise the function-type members of
   * the expanded expected type each add their return type: ((a) => number) | ((a) => string)
   * becomes a contextual union number | string, sourced at node.
   */
  private void addTypeFromFunctionExpression(@NotNull PsiElement node, @Nullable JSFunction fun) {
    if (fun instanceof JSFunctionExpression) {
      JSType parentExpectedType = findExpectedTypeWithNewEvaluator((JSFunctionExpression)fun, myExpectedTypeKind);
      if (parentExpectedType instanceof JSFunctionTypeImpl) {
        setResult(((JSFunctionTypeImpl)parentExpectedType).getReturnType());
      } else {
        List<JSType> types = new ArrayList<>();
        // The callback returns true for every member, so all members of the expanded type are
        // visited.
        JSTypeUtils.processExpandedType(t -> {
          if (t instanceof JSFunctionTypeImpl) {
            types.add(((JSFunctionTypeImpl)t).getReturnType());
          }
          return true;
        }, parentExpectedType);
        // If no member is a function type, the list stays empty and the result set earlier is left
        // untouched.
        if (!types.isEmpty()) {
          setResult(JSCompositeTypeFactory.createContextualUnionType(types, JSTypeSourceFactory.createTypeSource(node, true)));
        }
      }
    }
  }

  @Override
  public void visitJSIfStatement(JSIfStatement node) {
    // Only EXPECTED gives a Boolean here; the branches of an if statement get nothing from this
    // visit.
    if (myExpectedTypeKind != JSExpectedTypeKind.EXPECTED) return;

    if (node.getCondition() == myParent) {
      setResult(createNamedType("Boolean", myGrandParent));
    }
  }

  /**
   * Works like the if rule: a loop condition is expected to be Boolean, and the loop body gets no
   * type from here.
   */
  public void visitJSLoopStatement(JSLoopStatement node) {
    if (myExpectedTypeKind != JSExpectedTypeKind.EXPECTED) return;

    if (node.getCondition() == myParent) {
      setResult(createNamedType("Boolean", myGrandParent));
    }
  }

  @Override
  public void visitJSPrefixExpression(JSPrefixExpression node) {
    // await is handled for every kind. The expected type of the whole await expression is wrapped
    // in a Promise, so in a position that expects T the operand is expected to be Promise<T>. The
    // method returns even when no outer type is found.
    if (ES6PsiUtil.isAwaitExpression(node)) {
      JSType jsType = findExpectedTypeWithNewEvaluator(node, myExpectedTypeKind);
      if (jsType != null) {
        setResult(JSTypeUtils.wrapInPromiseType(jsType, JSTypeSourceFactory.createTypeSource(node, true)));
      }
      return;
    }
    if (myExpectedTypeKind != JSExpectedTypeKind.EXPECTED) {
      return;
    }
    // the operand of a double negation is not expected to be Boolean
    if (JSTokenTypes.EXCL == node.getOperationSign()) {
      // node is the grandparent, so its own parent is what gets checked. In !!x the inner !x sits
      // under another !, so x gets no type. In the outer !(…) the operand !x does get Boolean,
      // because that outer node has no ! above it.
      if (!(node.getParent() instanceof JSPrefixExpression) || JSTokenTypes.EXCL != ((JSPrefixExpression)node.getParent()).getOperationSign()) {
        setResult(createNamedType("Boolean", myGrandParent));
      }
    }
  }

  /**
   * A throw statement and a throw expression share the same rule, and each applies only to the
   * EXPECTED kind.
   */
  @Override
  public void visitJSThrowStatement(JSThrowStatement node) {
    if (myExpectedTypeKind != JSExpectedTypeKind.EXPECTED) return;
    evaluateThrowType();
  }

  @Override
  public void visitJSThrowExpression(JSThrowExpression node) {
    if (myExpectedTypeKind != JSExpectedTypeKind.EXPECTED) return;
    evaluateThrowType();
  }

  /**
   * Looks at the nearest function that encloses myParent. If its doc comment has a THROWS tag with
   * a type value, that text is parsed into a type sourced at the grandparent. Otherwise, including
   * throws at top level, the rule falls back to the named type Error.
   */
  private void evaluateThrowType() {
    JSFunction fun = (JSFunction)PsiTreeUtil.getParentOfType(myParent, JSFunction.class);
    if (fun != null) {
      final PsiElement docComment = JSDocumentationUtils.findDocComment(fun);
      if (docComment != null) {
        final Ref<String> throwsTypeFromCommentRef = new Ref<>();

        JSDocumentationUtils.processDocumentationTextFromComment(docComment.getNode(), new JSDocumentationProcessor() {
          @Override
          public boolean needsPlainCommentData() {
            return false;
          }

          @Override
          public boolean onCommentLine(@NotNull String line) {
            return false;
          }

          @Override
          public boolean onPatternMatch(@NotNull final MetaDocType type, @Nullable String name,
                                        @Nullable final String matchValue,
                                        @Nullable String remainingLineContent,
                                        @NotNull String line,
                                        @NotNull String patternMatched) {
            // The reference is overwritten on each THROWS match that has a value, so if several
            // are reported the last one is kept.
            if (type == MetaDocType.THROWS && matchValue != null) {
              throwsTypeFromCommentRef.set(matchValue);
            }
            return true;
          }

          @Override
          public void postProcess() {
          }
        });

        String throwsTypeFromComment = throwsTypeFromCommentRef.get();
        if (throwsTypeFromComment != null) {
          setResult(JSTypeUtils.createType(throwsTypeFromComment, JSTypeSourceFactory.createTypeSource(myGrandParent, true)));
          return;
        }
      }
    }
    setResult(createNamedType("Error", myGrandParent));
  }

  @Override
  public void visitJSConditionalExpression(JSConditionalExpression node) {
    // A ternary's condition is expected to be Boolean in EXPECTED mode. Either branch instead gets
    // the expected type of the whole conditional, merged in EXPECTED mode with the type of the
    // other branch.
    if (myExpectedTypeKind == JSExpectedTypeKind.EXPECTED && node.getCondition() == myParent) {
      setResult(createNamedType("Boolean", myGrandParent));
    } else {
      JSType parentType = JSDialectSpecificHandlersFactory.findExpectedType(node, myExpectedTypeKind);

      if (myExpectedTypeKind == JSExpectedTypeKind.EXPECTED) {
        JSExpression then = JSUtils.unparenthesize(node.getThen());
        JSExpression elze = JSUtils.unparenthesize(node.getElse());
        // Each branch is compared both raw and with parentheses removed. If myParent is the then
        // branch, the other one is else; if it is the else branch, the other one is then;
        // otherwise otherExpr is null. Example: cond ? s : x, where s is a string and the outer
        // position expects number, gives x the contextual union number | string.
        JSExpression otherExpr = then == myParent || node.getThen() == myParent ? elze : elze != myParent && node.getElse() != myParent ? null : then;
        if (otherExpr != null) {
          JSType leftType = JSResolveUtil.getExpressionJSType(otherExpr);
          assignFromParentOrOtherSide(parentType, leftType, null);
        }
      }
      // This covers the non-EXPECTED kinds and the cases where the merge set nothing, so the
      // branch at least inherits the type of the whole conditional.
      if (getResult() == null) {
        setResult(parentType);
      }
    }
  }

  @Override
  public void visitJSIndexedPropertyAccessExpression(JSIndexedPropertyAccessExpression node) {
    // Only the index inside the brackets of a[i] is handled, and only for the EXPECTED kind; the
    // qualifier a gets nothing here.
    if (myExpectedTypeKind != JSExpectedTypeKind.EXPECTED) return;

    if (node.getIndexExpression() == myParent) {
      evaluateIndexedAccessType(node);
    }
  }

  /**
   * A hook that subclasses can override. The default expects number for every index, sourced at
   * the indexed access.
   */
  protected void evaluateIndexedAccessType(JSIndexedPropertyAccessExpression node) {
    setResult(createNamedType("number", myGrandParent));
  }

  @Override
  public void visitJSYieldExpression(final JSYieldExpression statement) {
    // The enclosing function is searched from the yield itself. Non-generator functions give no
    // type.
    final JSFunction function = (JSFunction)PsiTreeUtil.getContextOfType(statement, JSFunction.class);
    if (function != null && function.isGenerator()) {
      // Contextual kinds skip generators that have no return type annotation. With an annotation
      // such as Iterable<string>, the iterable's component type becomes the result, here string.
      if (function.getReturnTypeElement() == null && myExpectedTypeKind.isContextual()) {
        return;
      }
      final JSType returnType = function.getReturnType();
      if (returnType == null) return;
      final JSType type = JSTypeUtils.getIterableComponentType(returnType);
      if (type != null) {
        setResult(type);
      }
    }
    else {
      return;
    }
  }

  @Override
  public void visitJSBinaryExpression(JSBinaryExpression node) {
    IElementType opType = node.getOperationSign();

    // This first block covers the right operand in EXPECTED mode. After || or && that operand is
    // expected to be Boolean; after any other operator it is expected to have the left operand's
    // type.
    if (myExpectedTypeKind == JSExpectedTypeKind.EXPECTED && node.getROperand() == myParent) {
      if (JSTokenTypes.OROR == opType || JSTokenTypes.ANDAND == opType) {
        setResult(createNamedType("Boolean", myGrandParent));
      }
      else {
        JSExpression lOperand = node.getLOperand();
        if (lOperand != null) {
          JSType type = getQualifiedExpressionType(lOperand);
          // A literal type on the left is widened for arithmetic operators, and for equality
          // operators only when the left side is itself a literal expression. So 1 + x expects
          // number, 'a' == x expects string, and a === x keeps a's literal type, for example
          // 'foo'.
          if (type instanceof JSLiteralType && (JSTokenTypes.ARITHMETIC_OPERATIONS.contains(opType) || JSTokenTypes.EQUALITY_OPERATIONS.contains(opType) &&
            lOperand instanceof JSLiteralExpression)) {
            type = ((JSLiteralType) type).asPrimitiveType();
          }
          setResult(type);
        }
      }
    }

    // The parent's expected type is computed for every operand and every kind. In the non-EXPECTED
    // kinds a non-null value replaces whatever was set above.
    JSType parentType = findExpectedTypeWithNewEvaluator(node, myExpectedTypeKind);
    if (myExpectedTypeKind != JSExpectedTypeKind.EXPECTED && parentType != null) {
      // For the right operand in contextual kinds, a code-based parent type is dropped when it
      // points at a source element, and is substituted otherwise. The fixResultForOrOrRightOp hook
      // then gets the last word.
      if (myExpectedTypeKind.isContextual() && node.getROperand() == myParent) {
        if (parentType instanceof JSCodeBasedType) {
          final PsiElement sourceElement = parentType.getSource().getSourceElement();
          if (sourceElement != null) {
            parentType = null;
          }
          else {
            parentType = parentType.substitute();
          }
        }
        setResult(fixResultForOrOrRightOp(parentType, node.getLOperand()));
      }
      else {
        setResult(parentType);
      }
      // Returning here keeps the || merge below for the EXPECTED kind, or for a parent type that
      // is null.
      return;
    }

    JSExpression otherExpr = null;
    // For || each operand gets the union of the parent's expected type and the other operand's
    // type. For the right operand this replaces the Boolean set above whenever either of those
    // types is known.
    if (JSTokenTypes.OROR == opType) {
      if (node.getROperand() == myParent) otherExpr = node.getLOperand();
    }

    if (JSTokenTypes.OROR == opType && node.getLOperand() == myParent) {
      otherExpr = node.getROperand();
    }

    if (otherExpr != null) {
      JSType leftType = JSResolveUtil.getExpressionJSType(otherExpr);
      assignFromParentOrOtherSide(parentType, leftType, null);
    }
  }

  /**
   * A hook for the type of a left operand or a switch expression; by default it resolves the
   * expression's type as written.
   */
  protected JSType getQualifiedExpressionType(JSExpression qualifier) {
    return JSResolveUtil.getExpressionJSType(qualifier);
  }

  /**
   * A hook for subclasses that returns the type unchanged by default. The contract maps a null
   * type to null.
   */
  @Contract("null, _ -> null")
  @Nullable
  protected JSType fixResultForOrOrRightOp(@Nullable JSType type, @Nullable JSExpression operand) {
    return type;
  }

  /**
   * With no parent type and no misc types, the other side's type is used if it exists; otherwise
   * the result is left alone. With no other side and no misc types, the parent type is used.
   * Anything else merges all non-null parts into one contextual union sourced non-strictly at
   * myParent. For example, parent number and other side string give number | string.
   */
  private void assignFromParentOrOtherSide(JSType parentType, JSType leftType, Collection<JSType> miscTypes) {
    if (parentType == null && miscTypes == null) {
      if (leftType != null) {
        setResult(leftType);
      }
    }
    else if (leftType == null && miscTypes == null) {
      setResult(parentType);
    }
    else {
      // The capacity matches the number of elements added below: the misc types plus each non-null
      // single type.
      int count = miscTypes != null ? miscTypes.size() : 0;

      if (parentType != null) count++;
      if (leftType != null) count++;

      List<JSType> typeList = new ArrayList<>(count);
      if (parentType != null) {
        typeList.add(parentType);
      }
      if (leftType != null) {
        typeList.add(leftType);
      }
      if (miscTypes != null) typeList.addAll(miscTypes);
      setResult(JSCompositeTypeFactory.createContextualUnionType(typeList, JSTypeSourceFactory.createTypeSource(myParent, false)));
    }
  }

  @Override
  public void visitJSCaseClause(JSCaseClause node) {
    // The expression after case is expected to share the switch expression's type, in EXPECTED
    // mode only. The switch is searched upward from the clause.
    if (myExpectedTypeKind != JSExpectedTypeKind.EXPECTED) return;

    if (node.getCaseExpression() == myParent) {
      JSSwitchStatement switchStatement = (JSSwitchStatement)PsiTreeUtil.getParentOfType(myGrandParent, JSSwitchStatement.class);
      if (switchStatement != null) {
        JSExpression switchExpression = switchStatement.getSwitchExpression();
        if (switchExpression != null) {
          setResult(getQualifiedExpressionType(switchExpression));
        }
      }
    }
  }

  @Override
  public void visitJSObjectLiteralExpression(JSObjectLiteralExpression node) {
    // This visit happens when myParent is itself a property of the literal, for example a property
    // being completed. The literal's expected type is narrowed to that property's name.
    if (!(myParent instanceof JSProperty)) return;

    JSType parentExpectedType = findExpectedTypeWithNewEvaluator(node, myExpectedTypeKind);
    if (parentExpectedType == null) return;

    forProperty((JSProperty)myParent, node, parentExpectedType);
  }

  @Override
  public void visitJSProperty(JSProperty node) {
    // This visit happens when myParent is the value of a property. The value gets the type that
    // the enclosing literal's expected type gives for the property's name.
    PsiElement parent = node.getParent();

    if (!(parent instanceof JSObjectLiteralExpression)) return;
    JSType parentExpectedType = findExpectedTypeWithNewEvaluator((JSObjectLiteralExpression)parent, myExpectedTypeKind);
    if (parentExpectedType == null) return;

    forProperty(node, (JSObjectLiteralExpression)parent, parentExpectedType);
  }

  protected void forProperty(@NotNull JSProperty propertyForExpectedType,
                             @NotNull JSObjectLiteralExpression literal,
                             @NotNull JSType parentExpectedType) {
    // the expected type inferred from the literal itself gives no information
    if (hasElementInSource(literal, parentExpectedType)) {
      return;
    }
    // The same check is applied to each member of a union or intersection, so a union that mixes a
    // declared type with the literal's own type also gives nothing.
    if (parentExpectedType instanceof JSUnionOrIntersectionType
        && ((JSUnionOrIntersectionType)parentExpectedType).getTypes().stream().anyMatch(el -> hasElementInSource(literal, el))) {
      return;
    }
    List<JSType> allTypes = new ArrayList<>();
    String name = propertyForExpectedType.getName();
    // A computed property such as ['a'] has an empty plain name, so its name is taken from the key
    // when the parser can work it out. If no name is found, no result is set.
    if (propertyForExpectedType instanceof JSComputedPropertyNameOwner && StringUtil.isEmpty(name)) {
      name = TypeScriptTypeMemberParser.tryGetComputedName((JSComputedPropertyNameOwner)propertyForExpectedType);
    }
    if (!StringUtil.isEmpty(name)) {
      final String finalName = name;
      JSTypeUtils
        .processExpandedType(type -> !addExpectedObjectPropertyType(type, finalName, allTypes), parentExpectedType);

      if (!allTypes.isEmpty()) {
        setResult(JSCompositeTypeFactory.createContextualUnionType(allTypes,
                                                                   JSTypeSourceFactory.createTypeSource(propertyForExpectedType, true)));
      }
    }
  }

  /**
   * A widened type is first unwrapped to its original. A code-based type counts as coming from the
   * literal when its source is the literal, or a variable initialized with it, as in const o = {a:
   * 1}.
   */
  private static boolean hasElementInSource(@NotNull PsiElement parent, @NotNull JSType currentType) {
    if (currentType instanceof JSWidenType) {
      currentType = ((JSWidenType)currentType).getOriginalType();
    }
    if (currentType instanceof JSCodeBasedType) {
      final PsiElement sourceElement = currentType.getSourceElement();
      if (parent == sourceElement || sourceElement instanceof JSVariable && ((JSVariable)sourceElement).getInitializer() == parent) {
        return true;
      }
    }
    return false;
  }

  /**
   * Works on the record view of the type. A named property signature comes first; failing that, a
   * string index signature applies to any name, so {[k: string]: number} gives number. It returns
   * true whenever a signature is found, even if that signature's type is null and nothing is
   * added.
   */
  private static boolean addExpectedObjectPropertyType(@Nullable JSType parentExpectedType, @NotNull String name, @NotNull List<JSType> allTypes) {
    if (parentExpectedType != null) {
      parentExpectedType = parentExpectedType.asRecordType();
    }
    if (parentExpectedType != null) {
      final JSRecordType.PropertySignature propertySignature = ((JSRecordType)parentExpectedType).findPropertySignature(name);
      if (propertySignature != null) {
        ContainerUtil.addIfNotNull(allTypes, propertySignature.getJSType());
        return true;
      }
      else {
        JSRecordType.IndexSignature indexer = ((JSRecordType)parentExpectedType).findIndexer(JSRecordType.IndexSignatureKind.STRING);
        if (indexer != null) {
          ContainerUtil.addIfNotNull(allTypes, indexer.getMemberType());
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public void visitJSArrayLiteralExpression(JSArrayLiteralExpression node) {
    // Only expression elements are handled. Holes and non-expression children give no type.
    if (!(myParent instanceof JSExpression)) return;

    JSType arrayType = findExpectedTypeWithNewEvaluator(node, myExpectedTypeKind);

    if (arrayType != null) {
      // assignFromArray only uses a negative index to skip the per-position lookup; in that case
      // it falls back to the iterable's component type.
      long index = node.indexOf((JSExpression)myParent);

      JSType result = getArrayElementTypeForIndex(arrayType, index, JSTypeSourceFactory.createTypeSource(node, true));
      if (result != null) {
        setResult(result);
      }
    }

    // In EXPECTED mode, unless the expected array type is a tuple or a union of tuples, the types
    // of the sibling elements are merged in. So in [1, x] the element x is also expected to be
    // number.
    if (myExpectedTypeKind == JSExpectedTypeKind.EXPECTED && !TypeScriptTypeRelations.isTypeOrUnionOf(arrayType, JSTupleType.class)) {
      List<JSType> allItemTypes = new ArrayList<>();
      boolean found = false;
      for (JSExpression expr : StreamEx.of(node.getExpressionStream())) {
        if (expr == null) continue;
        if (expr == myParent) {
          found = true;
          continue;
        }
        JSType expressionType = JSResolveUtil.getExpressionJSType(expr);
        if (expressionType != null) {
          allItemTypes.add(expressionType);
        }
      }
      // If myParent is not found among the elements, the per-index result stands on its own.
      if (!found) {
        return;
      }

      // allItemTypes is never null, so this always builds a contextual union of the per-index
      // result (when there is one) and the sibling element types.
      assignFromParentOrOtherSide(getResult(), null, allItemTypes);
    }
  }

  /**
   * Returns the element type at a given position of an array-like type. A single-type alias is
   * substituted first. Each member of a union or intersection is looked up on its own, and the
   * members' types form a union; if none yields a type, the result is null.
   */
  @Nullable
  public static JSType getArrayElementTypeForIndex(@NotNull JSType arrayType,
                                                   long index,
                                                   @NotNull JSTypeSource typeSource) {
    if (JSTypeUtils.isSingleTypeAlias(arrayType)) {
      arrayType = arrayType.substitute();
    }
    if (arrayType instanceof JSUnionOrIntersectionType) {
      List<JSType> components = ((JSUnionOrIntersectionType)arrayType).getTypes();
      final List<JSType> arrayTypes = new ArrayList<>(components.size());
      for (JSType type : components) {
        JSType partType = assignFromArray(type, index);
        if (partType != null) {
          // A member whose element type is a spread type adds that spread's component type rather
          // than the spread itself.
          arrayTypes.add(partType instanceof JSSpreadType ? ((JSSpreadType)partType).getComponentType() : partType);
        }
      }

      if (!arrayTypes.isEmpty()) {
        return JSCompositeTypeFactory.createUnionType(typeSource, arrayTypes);
      }
    }
    else {
      return assignFromArray(arrayType, index);
    }
    return null;
  }

  /**
   * Generic array-like types are first turned into array form. For a TypeScript type that is not a
   * util type and a non-negative index, a property named by the index wins. For the tuple [string,
   * number], index 1 finds property "1" and gives number. Index 2 finds nothing and returns null,
   * because a tuple has no further elements. Other types try a numeric index signature, and the
   * last fallback is the iterable component type.
   */
  @Nullable
  private static JSType assignFromArray(@NotNull JSType arrayType, long index) {
    if (arrayType instanceof JSGenericTypeImpl) {
      arrayType = JSArrayTypeImpl.GenericArrayBuilder.asArrayIfGenericType(arrayType);
    }
    if (index >= 0 && arrayType.isTypeScript() && !(arrayType instanceof JSUtilType)) {
      JSRecordType type = arrayType.asRecordType();
      final JSRecordType.PropertySignature propertySignature = type.findPropertySignature(String.valueOf(index));
      if (propertySignature != null) {
        return propertySignature.getJSType();
      }
      if (arrayType instanceof JSTupleType) {
        return null;
      }
      JSRecordType.IndexSignature indexer = type.findIndexer(JSRecordType.IndexSignatureKind.NUMERIC);
      if (indexer != null) {
        return indexer.getMemberType();
      }
    }
    return JSTypeUtils.getIterableComponentType(arrayType);
  }

  @Override
  public void visitJSParenthesizedExpression(JSParenthesizedExpression node) {
    // Parentheses pass the outer expected type straight through to the inner expression.
    setResult(findExpectedTypeWithNewEvaluator(node, myExpectedTypeKind));
  }

  @Override
  public void visitTypeScriptCastExpression(TypeScriptCastExpression node) {
    // An ordinary cast such as x as T expects T. An as const cast is transparent, so the type
    // expected outside the cast is used. A cast whose type element is missing gives nothing.
    TypeScriptType type = node.getType();
    if (type != null) {
      if (!node.isConstCast()) {
        setResult(type.getJSType());
      }
      else {
        setResult(findExpectedTypeWithNewEvaluator(node, myExpectedTypeKind));
      }
    }
  }

  @Override
  public void visitJSStringTemplateExpression(JSStringTemplateExpression node) {
    // Only the interpolated ${…} arguments are handled, and only inside a tagged template; plain
    // templates give nothing. The position is shifted by the template's first argument index so
    // that it refers to the tag function's parameter list.
    int argumentIndex = ArrayUtil.find(node.getArguments(), myParent);
    if (argumentIndex < 0) return;
    ES6TaggedTemplateExpression taggedTemplateExpression =
      ObjectUtils.tryCast(node.getParent(), ES6TaggedTemplateExpression.class);
    if (taggedTemplateExpression == null) {
      return;
    }
    handleFunctionCall(taggedTemplateExpression, argumentIndex + node.getFirstArgumentIndex());
  }

  @Override
  public void visitJSArgumentList(@NotNull JSArgumentList node) {
    // myParent's position among the arguments. When it is not among them, the position equals the
    // argument count.
    int paramIndex = getParameterIndexInArgumentList(node, myParent);
    PsiElement firstChild = node.getFirstChild();

    // An argument list with no children cannot lead to a call, so it gives no type.
    if (firstChild == null) return;

    JSCallExpression originalElement =
      (JSCallExpression)PsiTreeUtil.getParentOfType(firstChild, JSCallExpression.class);

    if (originalElement == null) return;

    handleFunctionCall(originalElement, paramIndex);
  }

  /**
   * Counts the arguments before expression by identity; for f(a, b, x) with x as expression, the
   * result is 2. A null list gives 0, and an expression that is not present gives the number of
   * arguments.
   */
  public static int getParameterIndexInArgumentList(@Nullable final JSArgumentList node, final PsiElement expression) {
    if (node == null) return 0;
    int _paramIndex = 0;
    for (JSExpression expr : node.getArguments()) {
      if (expr == expression) break;
      _paramIndex++;
    }
    return _paramIndex;
  }

  /**
   * Returns the parameters of the overload that the TypeScript signature chooser picks for the
   * call, or an empty array when it picks none.
   */
  @NotNull
  private static JSParameterItem[] getOverloadParameterList(@NotNull JSCallLikeExpression callLikeExpression,
                                                            @NotNull List<? extends JSFunctionItem> functions) {
    JSFunctionItem resolvedFunction = TypeScriptSignatureChooser.resolveOverloads(callLikeExpression, functions);
    JSParameterItem[] items = resolvedFunction == null ? JSParameterListElement.EMPTY_ARRAY : resolvedFunction.getParameters();
    return items;
  }

  /** The expected type of the argument at paramIndex of the call, as handleFunctionCall finds it; null when none is found. */
  @Nullable
  public static JSType handleFunctionCallType(@NotNull JSCallLikeExpression callLikeExpression, int paramIndex,
                                              @NotNull JSExpectedTypeKind kind) {
    ExpectedTypeEvaluator evaluator = new ExpectedTypeEvaluator(callLikeExpression, kind);
    evaluator.handleFunctionCall(callLikeExpression, paramIndex);
    return evaluator.getResult();
  }

  /**
   * A callee that is not a reference, such as obj[m](x) or a parenthesized function, has its
   * parameter read straight from the callee's type. Reference callees are resolved, implicit
   * overload aliases are unwrapped, and each resolved element may add candidate parameter types to
   * possibleResults.
   */
  private void handleFunctionCall(@NotNull JSCallLikeExpression callLikeExpression, int paramIndex) {
    final JSExpression methodExpression = callLikeExpression.getMethodExpression();

    if (!(methodExpression instanceof JSReferenceExpression)) {
      setResult(evaluateParamFromExpressionType(JSResolveUtil.getExpressionJSType(methodExpression), paramIndex, methodExpression));
      return;
    }

    ResolveResult[] results = resolveFunctionCall(callLikeExpression, (JSReferenceExpression)methodExpression);
    results = TypeScriptImplicitOverloadedAliasElement.unwrapElements(results);

    List<JSTypeWithSignature> possibleResults = new ArrayList<>();

    for (ResolveResult r : results) {
      PsiElement element = r.getElement();
      if (element == null || !element.isValid()) continue;

      // The callee is a parameter, such as a callback that is invoked inside its own function. Its
      // declared type, or else the type its context gives it, is used only when nothing else waits
      // to be applied and the type is a function type.
      if (element instanceof JSParameter) {
        final JSType definedParameterType = ((JSParameter)element).getJSType();
        final JSEvaluateContext context = new JSEvaluateContext(null);
        final JSType type = definedParameterType != null? definedParameterType:
          JSContextTypeEvaluator.getParameterType((JSParameter)element, context, myExpectedTypeKind);

        if (context.isJSElementsToApplyEmpty() && type instanceof JSFunctionTypeImpl) {
          final JSType typeByParamIndex = JSContextTypeEvaluator.getTypeByFunctionParamIndex((JSFunctionTypeImpl)type, paramIndex);
          if (typeByParamIndex != null) {
            possibleResults.add(new JSTypeWithSignature(typeByParamIndex));
          }
        }
      } else {
        // A resolved element that yields no function candidates adds nothing.
        List<JSFunctionWithSubstitutor> functionsWithSubstitutor =
          calcFunctions(callLikeExpression, methodExpression, element);
        if (functionsWithSubstitutor.size() == 0) {
          continue;
        }

        for (JSFunctionWithSubstitutor functionWithSubstitutor : functionsWithSubstitutor) {
          JSFunctionItem matchedFunction = functionWithSubstitutor.myFunctionItem;
          JSTypeSubstitutor typeSubstitutor = functionWithSubstitutor.myTypeSubstitutor;

          // With an empty substitutor, the declared parameter types are used as they stand.
          // Otherwise the function type is built and its generic arguments are applied. If generic
          // parameters from an outer scope remain, the call signatures of the callee expression's
          // type are used instead, when that type is known.
          if (typeSubstitutor.isEmpty()) {
            addPossibleTypes(paramIndex, matchedFunction, possibleResults);
          }
          else if (matchedFunction instanceof JSFunction) {
            final JSType functionType = TypeScriptTypeParser.buildFunctionType(matchedFunction);
            final JSType type = JSTypeUtils.applyGenericArguments(functionType, typeSubstitutor);

            if (type instanceof JSFunctionTypeImpl) {
              boolean addedNonGenericTypes = false;
              if (JSTypeUtils.hasForeignGenericParameter(type)) {
                final JSType methodType = JSResolveUtil.getExpressionJSType(callLikeExpression.getMethodExpression());
                if (methodType != null) {
                  final JSRecordType recordType = methodType.asRecordType();
                  for (JSRecordType.CallSignature signature : recordType.getCallSignatures()) {
                    addedNonGenericTypes = true;
                    addPossibleTypes(
                      paramIndex, matchedFunction,
                      (JSFunctionTypeImpl)signature.getFunctionType(), possibleResults
                    );
                  }
                }
              }

              if (!addedNonGenericTypes) {
                addPossibleTypes(paramIndex, matchedFunction, (JSFunctionTypeImpl)type, possibleResults);
              }
            }
          }
        }
      }
    }

    if (!possibleResults.isEmpty()) {
      // A single candidate gets its generics evaluated against this call. The result is made
      // non-strict when the callee's qualifier has a non-strict type.
      if (possibleResults.size() == 1) {
        JSTypeWithSignature signature = possibleResults.get(0);
        setResult(signature.evaluateGenerics(callLikeExpression, paramIndex, myExpectedTypeKind));
        if (!hasStrictQualifierType(methodExpression)) {
          setResult(JSTypeUtils.copyWithStrict(getResult(), false));
        }
        JSFunctionItem function = signature.getFunction();
        if (myExpectedTypeKind == JSExpectedTypeKind.EXPECTED && function != null) {
          JSParameterItem[] parameters = function.getParameters();
          // In EXPECTED mode an argument in the rest parameter's own position may be either an
          // array or one element. For f(...args: string[]) it gets string[] | string, sourced at
          // myParent. Arguments in later positions do not get this merge.
          if (paramIndex == parameters.length - 1) {
            JSParameterItem lastParam = parameters[paramIndex];
            if (lastParam.isRest()) {
              JSType type = JSTypeUtils.getIterableComponentType(getResult());
              if (type != null) {
                setResult(JSCompositeTypeFactory.createContextualUnionType(Arrays.asList(getResult(), type), JSTypeSourceFactory.createTypeSource(myParent, true)));
              }
            }
          }
        }
      }
      else {
        // Several candidates become one overload contextual type. The two overload-aware kinds
        // keep it as it is; every other kind collapses it into a composite type with generics
        // applied.
        final JSTypeSource source = JSTypeSourceFactory.createTypeSource(myGrandParent, true);
        final TypeScriptOverloadContextualType contextualType = new TypeScriptOverloadContextualType(source, possibleResults,
                                                                                                     paramIndex, callLikeExpression);
        setResult(myExpectedTypeKind == JSExpectedTypeKind.CONTEXTUAL_WITH_OVERLOADS ||
                  myExpectedTypeKind == JSExpectedTypeKind.CONTEXTUAL_FOR_PARAMETER
                  ? contextualType
                  : contextualType.asCompositeWithAppliedGenerics(myExpectedTypeKind));
      }
    }
    else {
      // When no candidate was found, each resolved element's own type is tried as a function type.
      // The union of the hits is strict only when the qualifier's type is strict, and is built
      // even when the list is empty.
      List<JSType> types = new ArrayList<>(results.length);
      for(ResolveResult result:results) {
        JSType paramType = evaluateParamFromExpressionType(JSTypeUtils.getTypeOfElement(result.getElement()), paramIndex, methodExpression);
        if (paramType != null) types.add(paramType);
      }

      setResult(
        JSCompositeTypeFactory.createContextualUnionType(types, JSTypeSourceFactory.createTypeSource(methodExpression, hasStrictQualifierType(methodExpression))));
    }
  }

  @NotNull
  private ResolveResult[] resolveFunctionCall(@NotNull JSCallLikeExpression callLikeExpression,
                                              @NotNull JSReferenceExpression methodExpression) {
    // ActionScript callees are resolved with false as the multiResolve flag, whatever the kind.
    if (DialectDetector.isActionScript(callLikeExpression)) {
      ResolveResult[] results = methodExpression.multiResolve(false);
      return results;
    }

    // CONTEXTUAL_FOR_PARAMETER resolves with the flag set. When more than one result comes back
    // and the resolve is strict, the signature chooser narrows them without checking inferred
    // return types.
    if (myExpectedTypeKind == JSExpectedTypeKind.CONTEXTUAL_FOR_PARAMETER) {
      ResolveResult[] results = methodExpression.multiResolve(true);
      if (results.length > 1 && JSResolveUtil.isResolveStrict(methodExpression, results)) {
        results = new JSTypeSignatureChooser(callLikeExpression)
          .chooseOverload(results, OverloadStrictness.NO_INFERRED_RETURN_TYPE_CHECK);
        return results;
      }
      return results;
    }

    // For the other kinds the flag is set only for CONTEXTUAL_WITH_OVERLOADS, or once the
    // inference depth has been exceeded.
    ResolveResult[] results =
      methodExpression.multiResolve(myExpectedTypeKind == JSExpectedTypeKind.CONTEXTUAL_WITH_OVERLOADS || myExpectedTypeKind.isInferenceDepthExceeded());
    return results;
  }

  @Nullable
  private static JSType evaluateParamFromExpressionType(@Nullable JSType type, int paramIndex, @Nullable PsiElement expression) {
    type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(type);
    // When the callee is super or the callee of a new expression, the function types are taken as
    // constructors. Only when exactly one function type is found does the method go on.
    Stream<JSType> functionTypes = JSTypeUtils.getFunctionType(type, expression instanceof JSSuperExpression || expression != null && expression.getParent() instanceof JSNewExpression, expression);
    List<JSType> list = functionTypes.collect(Collectors.toList());
    if (list.size() != 1) {
      return null;
    }
    type = ContainerUtil.getFirstItem(list);
    if (!(type instanceof JSFunctionType)) {
      return null;
    }
    List<JSParameterTypeDecorator> parameters = ((JSFunctionType)type).getParameters();
    // Reads the parameter at that position, so for (a: string, b: number) => void position 1 gives
    // number. A position out of range gives null; there is no rest-parameter handling here.
    if (paramIndex >= 0 && paramIndex < parameters.size()) {
      JSParameterTypeDecorator matchingParam = parameters.get(paramIndex);
      return matchingParam.getSimpleType();
    }
    return null;
  }

  @Override
  public void visitJSVariable(JSVariable node) {
    // An initializer is expected to have only the variable's explicitly declared type; a type
    // inferred from the initializer is never returned.
    JSType type = getExplicitlyDeclaredType(node);
    if (type != null) {
      setResult(type);
    }
  }

  /**
   * A type annotation wins whenever there is one. A TypeScript variable without an annotation
   * gives null. Other variables fall back to their JSType, narrowed to the explicit declaration
   * for JSVariableBaseImpl instances.
   */
  @Nullable
  private static JSType getExplicitlyDeclaredType(@NotNull JSVariable node) {
    if (node.getTypeElement() != null) {
      return node.getJSType();
    }
    if (DialectDetector.isTypeScript(node)) {
      return null;
    }
    JSType type = node.getJSType();
    if (type == null) {
      return null;
    }
    return node instanceof JSVariableBaseImpl ? ((JSVariableBaseImpl)node).doGetExplicitlyDeclaredType() : type;
  }

  @Override
  public void visitJSDestructuringElement(JSDestructuringElement node) {
    // Outside TypeScript the destructuring element's type is always used. In TypeScript it is used
    // only when a type annotation is written.
    if (!DialectDetector.isTypeScript(node) || node.getTypeElement() != null) {
      setResult(node.getJSType());
    }
  }

  @Override
  public void visitJSAssignmentExpression(final JSAssignmentExpression node) {
    JSExpression lOperand = node.getLOperand();
    if (lOperand != null) {
      // The left side is mapped back to its original element before any type lookups.
      lOperand = (JSExpression)CompletionUtilCoreImpl.getOriginalElement(lOperand);
      if (lOperand instanceof JSDefinitionExpression) {
        // Outside TypeScript, a type given in a comment on the defined name takes precedence and
        // ends the evaluation.
        if (!DialectDetector.isTypeScript(node)) {
          JSType type = ((JSDefinitionExpression)lOperand).getTypeFromComment();
          if (type != null) {
            setResult(type);
            return;
          }
        }

        final JSExpression expression = ((JSDefinitionExpression)lOperand).getExpression();
        if (expression instanceof JSReferenceExpression) {
          final PsiElement resolve = ((JSReferenceExpression)expression).resolve();
          // When the left-hand reference resolves to itself, this assignment is what defines the
          // name, so its own type offers nothing to expect and the result is left unset.
          if (resolve != null && JSResolveUtil.isSameReference((JSReferenceExpression)expression, resolve)) {
            return;
          }
        }
      }
      JSType expressionType = JSResolveUtil.getExpressionJSType(lOperand);
      // For the operators in the modifying-assignment token set, a literal type on the left is
      // widened, so x += y with x of type 1 expects number.
      if (expressionType instanceof JSLiteralType && JSTokenTypes.ASSIGNMENT_MODIFYING_OPERATIONS.contains(node.getOperationSign())) {
        expressionType = ((JSLiteralType) expressionType).asPrimitiveType();
      }
      setResult(expressionType);
    }
  }

  /**
   * A hook with a default that sets Object, sourced at myParent.
   */
  protected void findRestParameterExpectedType(JSParameterItem param) {
    setResult(createNamedType("Object", myParent));
  }

  /**
   * Builds a named type such as Boolean, number or Error, with a strict source at the given
   * element.
   */
  protected JSType createNamedType(String name, PsiElement context) {
    return JSNamedTypeFactory.createType(name, JSTypeSourceFactory.createTypeSource(context, true), JSContext.INSTANCE);
  }

  /**
   * Returns false only for a TypeScript reference whose qualifier has a resolved, non-strict type.
   * Unqualified calls, calls without TypeScript, and qualifiers whose type cannot be resolved all
   * return true.
   */
  private static boolean hasStrictQualifierType(final JSExpression methodExpr) {
    if (methodExpr instanceof JSReferenceExpression &&
        DialectDetector.isTypeScript(methodExpr)) {
      JSExpression qualifier = (((JSReferenceExpression)methodExpr).getQualifier());

      if (qualifier != null) {
        JSType expressionType = JSResolveUtil.getExpressionJSType(qualifier);
        if (expressionType != null) return TypeScriptUtil.isStrictType(expressionType);
      }
    }
    return true;
  }

  /**
   * Uses the simple types of the function's declared parameters. Functions with no parameters add
   * nothing.
   */
  private static void addPossibleTypes(int paramIndex, @Nullable JSFunctionItem matchedFunction, @NotNull List<JSTypeWithSignature> possibleResults) {
    if (matchedFunction == null) return;
    JSParameterItem[] params = matchedFunction.getParameters();
    if (params.length == 0) return;
    List<JSType> parameterTypes = new ArrayList<>(params.length);
    for (JSParameterItem item : params) {
      parameterTypes.add(item.getSimpleType());
    }
    boolean isLastRest = params[params.length - 1].isRest();
    addPossibleTypes(paramIndex, matchedFunction, parameterTypes, isLastRest, possibleResults);
  }

  /**
   * Does the same for a function type that has already been built, using its parameter decorators.
   */
  private static void addPossibleTypes(int paramIndex,
                                       @Nullable JSFunctionItem matchedFunction,
                                       @Nullable JSFunctionTypeImpl matchedFunctionType,
                                       @NotNull List<JSTypeWithSignature> possibleResults) {
    if (matchedFunctionType == null) return;
    List<JSParameterTypeDecorator> parameters = matchedFunctionType.getParameters();
    if (parameters.isEmpty()) return;
    List<JSType> parameterTypes = ContainerUtil.map(parameters, param -> param.getSimpleType());
    boolean isLastRest = parameters.get(parameters.size() - 1).isRest();
    addPossibleTypes(paramIndex, matchedFunction, parameterTypes, isLastRest, possibleResults);
  }

  /**
   * A position inside the list picks that parameter. A position past the end picks the trailing
   * rest parameter's type if there is one; otherwise nothing is added. For example, with (a,
   * ...rest) position 3 gets rest's type.
   */
  private static void addPossibleTypes(int paramIndex,
                                       @Nullable JSFunctionItem matchedFunction,
                                       @NotNull List<JSType> params,
                                       boolean isLastRest,
                                       @NotNull List<JSTypeWithSignature> possibleResults) {
    final JSType param;

    // arguments beyond the declared parameters map onto a trailing rest parameter
    if (paramIndex < params.size()) {
      param = params.get(paramIndex);
    }
    else if (params.size() > 0 && isLastRest) {
      param = ContainerUtil.getLastItem(params);
    }
    else {
      param = null;
    }

    if (param != null) {
      possibleResults.add(new JSTypeWithSignature(param, matchedFunction));
    }
  }

  @NotNull
  protected List<JSFunctionWithSubstitutor> calcFunctions(@NotNull JSCallLikeExpression callLikeExpression,
                                                          @NotNull JSExpression methodExpression,
                                                          @NotNull PsiElement resolvedElement) {
    // Candidate functions for the resolved element. The last argument is set only when the element
    // is not TypeScript.
    Collection<JSFunctionWithSubstitutor> functions =
      JSStubBasedPsiTreeUtil.calculatePossibleFunctions(resolvedElement, methodExpression, !DialectDetector.isTypeScript(resolvedElement));

    if (functions.size() == 0) {
      List list = Collections.emptyList();
      return list;
    }

    // In EXPECTED mode a single TypeScript function is replaced by all of its overload signatures,
    // each with the same substitutor, so every overload contributes a parameter type.
    if (myExpectedTypeKind == JSExpectedTypeKind.EXPECTED && functions.size() == 1) {
      final JSFunctionWithSubstitutor overload = ContainerUtil.getFirstItem(functions);
      final JSFunctionItem functionItem = overload == null ? null : overload.myFunctionItem;
      if (functionItem instanceof TypeScriptFunction) {
        ArrayList<JSFunctionWithSubstitutor> overloads = new ArrayList<>();
        for (JSFunctionItem o : TypeScriptPsiUtil.getAllOverloadSignatures((TypeScriptFunction)functionItem)) {
          overloads.add(new JSFunctionWithSubstitutor(o, overload.myTypeSubstitutor));
        }

        return overloads;
      }
    }

    if (functions.size() == 1) {
      return new SmartList<>(functions);
    }

    // Several candidates are left to chooseOverload, which filters them according to the kind.
    return chooseOverload(callLikeExpression, functions);
  }


  /**
   * Non-contextual kinds keep every candidate. The two overload-aware kinds let the signature
   * chooser pick, without resolving, and then map the picks back to their substitutors. Other
   * contextual kinds keep the single overload the TypeScript chooser resolves, or every candidate
   * if it resolves none.
   */
  @NotNull
  private List<JSFunctionWithSubstitutor> chooseOverload(@NotNull JSCallLikeExpression callLikeExpression,
                                         @NotNull Collection<JSFunctionWithSubstitutor> functions) {
    if (!myExpectedTypeKind.isContextual()) {
      return new SmartList<>(functions);
    }

    List<JSFunctionItem> collect = ContainerUtil.map(functions, el -> el.myFunctionItem);
    if (myExpectedTypeKind == JSExpectedTypeKind.CONTEXTUAL_WITH_OVERLOADS || myExpectedTypeKind == JSExpectedTypeKind.CONTEXTUAL_FOR_PARAMETER) {
      List<JSFunctionItem> items =
        new JSTypeSignatureChooser(callLikeExpression).chooseOverloadFunctions(collect, OverloadStrictness.NO_RESOLVE);

      // The map is keyed by function item, so if two candidates share an item, the later one's
      // substitutor is used.
      HashMap<JSFunctionItem, JSFunctionWithSubstitutor> map = new HashMap<>(functions.size());
      for (JSFunctionWithSubstitutor function : functions) {
        map.put(function.myFunctionItem, function);
      }
      List list = ContainerUtil.mapNotNull(items, map::get);
      return list;
    }

    JSFunctionItem item = TypeScriptSignatureChooser.resolveOverloads(callLikeExpression, collect);
    if (item != null) {
      List list = ContainerUtil.filter(functions, el -> item.equals(el.myFunctionItem));
      return list;
    }

    return new SmartList<>(functions);
  }
}
