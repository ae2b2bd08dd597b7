/*
 * Computes the type that surrounding code expects for a JavaScript or TypeScript expression. An
 * evaluator is built for one expression, visits that expression's parent node, and whichever visit
 * method matches the parent's kind writes myResult; findExpectedType returns that field, or null
 * when no visit method sets it. Many visit methods create a new evaluator for the enclosing node,
 * so the expectation travels outward through parentheses, conditionals, binary operators, arrays,
 * object literals and return statements. EXPECTED mode also uses condition positions, sibling
 * operands, doc comment throws tags and call signatures, while CONTEXTUAL mode mostly takes the
 * enclosing node's expectation. Subclasses can change behaviour through the protected factory and
 * hook methods.
 */
package com.intellij.lang.javascript.psi;

import com.intellij.javascript.JSFunctionWithSubstitutor;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.documentation.JSDocumentationProcessor;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCastExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSIntersectionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.psi.types.JSTypeofTypeImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptJSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Meant for one query per instance: the visit writes myResult and nothing resets it, so a second
 * findExpectedType call would start from the earlier result.
 */
public class ExpectedTypeEvaluator extends JSElementVisitor {
  /**
   * The expression whose expected type is wanted; visit methods compare children of the visited
   * node against it by identity, not equality.
   */
  protected final JSExpression myParent;
  protected final JSExpectedTypeKind myExpectedTypeKind;
  /**
   * The node that is actually visited, taken from myParent at construction; it also anchors the
   * type sources created for the results.
   */
  protected final PsiElement myGrandParent;
  /**
   * Null until a visit method assigns it; null means no expectation was found.
   */
  protected JSType myResult;

  public ExpectedTypeEvaluator(final JSExpression parent, final JSExpectedTypeKind expectedTypeKind) {
    myParent = parent;
    myExpectedTypeKind = expectedTypeKind;
    myGrandParent = myParent.getParent();
  }

  /**
   * Nested lookups go through this factory, so a subclass that overrides it keeps its own
   * behaviour all the way up the tree.
   */
  protected ExpectedTypeEvaluator newExpectedTypeEvaluator(final JSExpression parent, final JSExpectedTypeKind kind) {
    return new ExpectedTypeEvaluator(parent, kind);
  }

  @Nullable
  public JSType findExpectedType() {
    // Only the visit method for the grandparent's node kind runs; node kinds without an override
    // here leave myResult null.
    myGrandParent.accept(this);

    return myResult;
  }

  @Override
  public void visitJSReturnStatement(final JSReturnStatement node) {
    // The search for the enclosing function starts at the return statement, so the result comes
    // from the innermost function that holds it.
    final JSFunction fun = PsiTreeUtil.getParentOfType(myGrandParent, JSFunction.class);
    if (fun == null) return;

    // The two kinds are handled separately; any other kind produces no result for a return.
    if (myExpectedTypeKind == JSExpectedTypeKind.EXPECTED) appendReturnResultForExpected(node, fun);
    if (myExpectedTypeKind == JSExpectedTypeKind.CONTEXTUAL) appendReturnResultForContextual(node, fun);
  }

  private void appendReturnResultForContextual(final JSReturnStatement node, final JSFunction fun) {
    final JSType returnType = fun.getReturnType();
    // A typeof-based return type is handled the same way as having no return type.
    if (returnType == null || returnType instanceof JSTypeofTypeImpl) {
      // no type found, check for function expression with expected return type
      if (fun instanceof JSFunctionExpression) {
        // Asks what type is expected for the function expression as a whole, such as a callback
        // passed to a parameter of function type, and then uses that function type's return type.
        final JSType type = newExpectedTypeEvaluator((JSFunctionExpression)fun, myExpectedTypeKind).findExpectedType();
        if (type instanceof JSFunctionTypeImpl) {
          myResult = ((JSFunctionTypeImpl)type).getReturnType(); // use value returned by parent expected type evaluator, as we have to skip over return expression
        }
      }
    }
    else {
      final JSTypeSource typeSource = returnType.getSource();
      // Only an explicitly declared return type counts; an inferred one gives no result in this
      // mode.
      if (typeSource.isExplicitlyDeclared()) {
        myResult = returnType;
      }
    }
  }

  private void appendReturnResultForExpected(final JSReturnStatement node, final JSFunction fun) {
    final JSType returnType = fun.getReturnType();
    final JSTypeSource typeSource = returnType != null ? returnType.getSource() : null;
    // typeSource is non-null whenever returnType is non-null, so the dereference is only reached
    // with a source.
    if (returnType != null && typeSource.isExplicitlyDeclared()) {
      final PsiElement sourceElement = typeSource.getSourceElement();
      // When the declared type's source element is this return's own expression, using it would
      // feed the expression's type back as its own expectation, so the function expression's outer
      // expectation is used instead.
      if(sourceElement != null && sourceElement.equals(node.getExpression())) {
        // return type is actually our expression
        if (fun instanceof JSFunctionExpression) {
          final JSType parentExpectedType = newExpectedTypeEvaluator((JSFunctionExpression)fun, myExpectedTypeKind).findExpectedType();
          if (parentExpectedType instanceof JSFunctionTypeImpl) {
            myResult = ((JSFunctionTypeImpl)parentExpectedType).getReturnType(); // use value returned by parent expected type evaluator, as we have to skip over return expression
          }
        }
      } else {
        // The declared return type comes from elsewhere, such as an annotation, so it is the
        // expectation.
        myResult = returnType;
      }
    }
  }

  @Override
  public void visitJSIfStatement(final JSIfStatement node) {
    // Condition positions imply Boolean only in EXPECTED mode.
    if (myExpectedTypeKind != JSExpectedTypeKind.EXPECTED) return;

    // The identity check matches only the condition itself; expressions inside the branches get
    // nothing here.
    if (node.getCondition() == myParent) {
      myResult = createNamedType("Boolean", myGrandParent);
    }
  }

  /**
   * Loop conditions get the same Boolean expectation as if conditions.
   */
  public void visitJSLoopStatement(final JSLoopStatement node) {
    if (myExpectedTypeKind != JSExpectedTypeKind.EXPECTED) return;

    if (node.getCondition() == myParent) {
      myResult = createNamedType("Boolean", myGrandParent);
    }
  }

  @Override
  public void visitJSPrefixExpression(final JSPrefixExpression node) {
    if (myExpectedTypeKind != JSExpectedTypeKind.EXPECTED) return;
    // For x in `!x` the result is Boolean, but in `!!x` the inner `!` sits under another `!`, so x
    // gets nothing, while the inner `!x` (whose parent is the outer `!`) still gets Boolean.
    if (JSTokenTypes.EXCL == node.getOperationSign() &&
        (!(node.getParent() instanceof JSPrefixExpression) || JSTokenTypes.EXCL != ((JSPrefixExpression)node.getParent()).getOperationSign())) {
      myResult = createNamedType("Boolean", myGrandParent);
    }
  }

  @Override
  public void visitJSThrowStatement(final JSThrowStatement node) {
    if (myExpectedTypeKind != JSExpectedTypeKind.EXPECTED) return;

    // The doc comment is looked up on the innermost function that encloses the thrown expression.
    final JSFunction fun = PsiTreeUtil.getParentOfType(myParent, JSFunction.class);
    if (fun != null) {
      final PsiElement docComment = JSDocumentationUtils.findDocComment(fun);
      if (docComment != null) {
        // Holder so the anonymous processor can pass the throws type name back out.
        final Ref<String> throwsTypeFromCommentRef = new Ref<>();

        JSDocumentationUtils.processDocumentationTextFromComment(
          docComment.getNode(),
          new JSDocumentationProcessor() {
            @Override
            public boolean needsPlainCommentData() {
              return false;
            }

            @Override
            public boolean onCommentLine(@NotNull final String line) {
              return false;
            }

            @Override
            public boolean onPatternMatch(@NotNull final MetaDocType type,
                                          @Nullable final String matchName,
                                          @Nullable final String matchValue,
                                          @Nullable final String remainingLineContent,
                                          @NotNull final String line,
                                          @NotNull final String patternMatched) {
              // Each named THROWS tag overwrites the holder, so the last one processed wins.
              if (type == MetaDocType.THROWS && matchName != null) {
                throwsTypeFromCommentRef.set(matchName);
              }
              return true;
            }

            @Override
            public void postProcess() {

            }
          }
        );

        final String throwsTypeFromComment = throwsTypeFromCommentRef.get();
        if (throwsTypeFromComment != null) {
          // The type named in the doc tag is built with a source marked as explicitly declared,
          // just like createNamedType.
          myResult = JSTypeUtils.createType(throwsTypeFromComment, JSTypeSourceFactory.createTypeSource(myGrandParent, true));
          return;
        }
      }
    }
    // Fallback when there is no enclosing function, no doc comment, or no named throws tag.
    myResult = createNamedType("Error", myGrandParent);
  }

  @Override
  public void visitJSConditionalExpression(final JSConditionalExpression node) {
    // The condition of `c ? a : b` is expected to be Boolean; branches go to the else path.
    if (myExpectedTypeKind == JSExpectedTypeKind.EXPECTED &&
        node.getCondition() == myParent) {
      myResult = createNamedType("Boolean", myGrandParent);
    }
    else {
      // The expectation for the whole conditional expression, resolved through the
      // dialect-specific handler.
      final JSType parentType = JSDialectSpecificHandlersFactory.findExpectedType(node, myExpectedTypeKind);

      if (myExpectedTypeKind == JSExpectedTypeKind.EXPECTED) {
        final JSExpression then = JSUtils.unparenthesize(node.getThen());
        final JSExpression elze = JSUtils.unparenthesize(node.getElse());

        // Both the raw and the unparenthesized branches are compared, so in `c ? (x) : y`, when
        // myParent is `(x)`, the raw check matches and y becomes the other side; for `c ? a : b`
        // with myParent a, otherExpr is b.
        JSExpression otherExpr = then == myParent || node.getThen() == myParent ? elze
                               : elze == myParent || node.getElse() == myParent ? then : null;
        if (otherExpr != null) {
          final JSType leftType = JSResolveUtil.getExpressionJSType(otherExpr);
          // Merges the outer expectation with the sibling branch's actual type; see
          // assignFromParentOrOtherSide for the cases.
          assignFromParentOrOtherSide(parentType, leftType, null);
        }
      }
      // In CONTEXTUAL mode, and when neither type was found, the outer expectation (possibly null)
      // is the result.
      if (myResult == null) {
        myResult = parentType;
      }
    }
  }

  @Override
  public void visitJSIndexedPropertyAccessExpression(final JSIndexedPropertyAccessExpression node) {
    if(myExpectedTypeKind != JSExpectedTypeKind.EXPECTED) return;

    // Only the index part of `a[i]` gets an expectation; the object part does not.
    if(node.getIndexExpression() == myParent) {
      evaluateIndexedAccessType(node);
    }
  }

  /**
   * Default: indexes are expected to be numbers. Subclasses can override this to refine it.
   */
  protected void evaluateIndexedAccessType(JSIndexedPropertyAccessExpression node) {
    myResult = createNamedType("number", myGrandParent);
  }

  @Override
  public void visitJSBinaryExpression(final JSBinaryExpression node) {
    final IElementType opType = node.getOperationSign();

    // For the right operand, `||` and `&&` give Boolean; any other operator, such as `a + b` or `a
    // == b`, expects b to have a's type.
    if (myExpectedTypeKind == JSExpectedTypeKind.EXPECTED &&
        node.getROperand() == myParent
      ) {
      if (JSTokenTypes.OROR == opType || JSTokenTypes.ANDAND == opType) {
        myResult = createNamedType("Boolean", myGrandParent);
      }
      else {
        final JSExpression lOperand = node.getLOperand();
        if (lOperand != null) {
          myResult = JSResolveUtil.getQualifiedExpressionJSType(lOperand, myGrandParent.getContainingFile());
        }
      }
    }

    // The outer expectation is computed for either operand, even when a result was already set
    // above.
    final JSType parentType = newExpectedTypeEvaluator(node,myExpectedTypeKind).findExpectedType();

    // CONTEXTUAL mode: a non-null outer expectation replaces any result; a null one leaves it.
    if (myExpectedTypeKind != JSExpectedTypeKind.EXPECTED) {
      if (parentType != null) myResult = parentType;
      return;
    }

    JSExpression otherExpr = null;
    // Only `||` mixes in the other operand. For b in `a || b`, the Boolean set above is replaced
    // by a's type when there is no outer expectation, by an intersection when both exist, and
    // stays Boolean when neither exists; b in `a && b` stays Boolean.
    if (JSTokenTypes.OROR == opType && node.getROperand() == myParent) otherExpr = node.getLOperand();
    if (JSTokenTypes.OROR == opType && node.getLOperand() == myParent) otherExpr = node.getROperand(); // like for conditional

    if (otherExpr != null) {
      final JSType leftType = JSResolveUtil.getExpressionJSType(otherExpr);
      assignFromParentOrOtherSide(parentType, leftType, null);
    }
  }

  /**
   * With no parent type and no extra types, a non-null leftType replaces myResult; otherwise
   * myResult is kept. With no left type and no extra types, parentType is non-null and used as is.
   * Any other mix becomes an intersection of the non-null inputs, for example parent string and
   * left number give the intersection of [string, number].
   */
  private void assignFromParentOrOtherSide(JSType parentType, JSType leftType, Collection<JSType> miscTypes) {
    if (parentType == null && miscTypes == null) {
      if (leftType != null) myResult = leftType;
    }
    else if (leftType == null && miscTypes == null) myResult = parentType;
    else {
      // Counts the non-null inputs so the list is sized exactly.
      int count = miscTypes != null ? miscTypes.size() : 0;
      if (parentType != null) ++count;
      if (leftType != null) ++count;
      ArrayList<JSType> typeList = new ArrayList<JSType>(count);
      if (parentType != null) typeList.add(parentType);
      if (leftType != null) typeList.add(leftType);
      if (miscTypes != null) typeList.addAll(miscTypes);
      myResult = JSIntersectionTypeImpl.getIntersectionType(typeList, JSTypeSource.EMPTY);
    }
  }

  @Override
  public void visitJSCaseClause(final JSCaseClause node) {
    if (myExpectedTypeKind != JSExpectedTypeKind.EXPECTED) return;

    // A case label is expected to match the type of the switch expression.
    if (node.getCaseExpression() == myParent) {
      // The search starts at the case clause, so the nearest enclosing switch is used.
      final JSSwitchStatement switchStatement = PsiTreeUtil.getParentOfType(myGrandParent, JSSwitchStatement.class);
      if (switchStatement != null) {
        final JSExpression switchExpression = switchStatement.getSwitchExpression();
        if (switchExpression != null) {
          myResult = JSResolveUtil.getQualifiedExpressionJSType(switchExpression, myGrandParent.getContainingFile());
        }
      }
    }
  }

  @Override
  public void visitJSProperty(final JSProperty node) {
    // The value of a property in an object literal takes the type of the matching property in the
    // literal's expected type.
    final PsiElement parent = node.getParent();

    if (parent instanceof JSObjectLiteralExpression) {
      // Recursively finds what the whole object literal is expected to be.
      JSType parentExpectedType = newExpectedTypeEvaluator((JSObjectLiteralExpression)parent, myExpectedTypeKind).findExpectedType();
      parentExpectedType = JSTypeUtils.getValuableType(parentExpectedType);
      final String name = node.getName();

      // In TypeScript the expected type is turned into a record type so that named types expose
      // property signatures; other dialects only use types that are already records.
      if (DialectDetector.isTypeScript(node)) {
        parentExpectedType = parentExpectedType == null ? null : parentExpectedType.asRecordType();
      }
      // For `{a: 1}` expected as `{a: string}`, the value of a gets string; an unnamed property or
      // a missing signature leaves no result.
      if (parentExpectedType instanceof JSRecordType && name != null) {
        final JSRecordType.PropertySignature propertySignature = ((JSRecordType)parentExpectedType).findPropertySignature(name);
        if (propertySignature != null) {
          myResult = propertySignature.getType();
        }
      }
    }
  }

  @Override
  public void visitJSArrayLiteralExpression(final JSArrayLiteralExpression node) {
    // An element of an array literal first gets the component type of the array's expected type,
    // for example string for an expected `string[]`.
    final ExpectedTypeEvaluator evaluator = newExpectedTypeEvaluator(node, myExpectedTypeKind);
    JSType arrayType = evaluator.findExpectedType();

    if (arrayType != null) {
      myResult = JSTypeUtils.getIterableComponentType(arrayType);
    }

    // In EXPECTED mode the other elements' actual types are mixed in as well.
    if (myExpectedTypeKind != JSExpectedTypeKind.EXPECTED) return;

    List<JSType> allItemTypes = new ArrayList<JSType>();

    boolean found = false;
    for (JSExpression expr : node.getExpressions()) {
      // The element itself is skipped; elements whose type can't be evaluated are also left out.
      if (expr == myParent) found = true;
      else {
        JSTypeEvaluationResult expressionType = JSTypeEvaluator.getExpressionType(expr);
        if (expressionType != null) {
          JSType type = expressionType.getType();
          if (type != null) {
            allItemTypes.add(type);
          }
        }
      }
    }
    // If myParent isn't a direct element, only the component type from above stands.
    if (!found) return;

    // The extra-types list is never null here, so this always takes the intersection path: for x
    // in `[x, 1, "s"]` with no expected array type, the result is the intersection of the types of
    // 1 and "s".
    assignFromParentOrOtherSide(myResult, null, allItemTypes);
  }

  @Override public void visitJSParenthesizedExpression(final JSParenthesizedExpression node) {
    // Parentheses are transparent: `(x)` passes on whatever is expected of the parenthesized
    // expression.
    final ExpectedTypeEvaluator parEvaluator = newExpectedTypeEvaluator(node, myExpectedTypeKind);

    myResult = parEvaluator.findExpectedType();
  }

  @Override public void visitTypeScriptCastExpression(final TypeScriptCastExpression node) {
    TypeScriptType type = node.getType();
    if (type != null) {
      // A cast fixes the expectation to its target type.
      myResult = TypeScriptTypeParser.buildTypeFromTypeScript(type);
    }
  }

  @Override
  public void visitJSArgumentList(@NotNull final JSArgumentList node) {
    // parameter retrieving from function call
    // we know index of parameter
    JSExpression mainOccurrence = myParent;

    // Position of myParent among the arguments; for b in `f(a, b)` it is 1. If it isn't found, the
    // index equals the argument count.
    int argIndex = 0; // index of parameter to retrieve
    for(final JSExpression expr:node.getArguments()) {
      if (expr == mainOccurrence) break;
      ++argIndex;
    }
    int paramIndex = argIndex;

    PsiElement firstChild = node.getFirstChild();
    if (firstChild == null) return;
    // The call is found upward from the argument list's first child.
    JSCallExpression originalElement = PsiTreeUtil.getParentOfType(firstChild, JSCallExpression.class);
    if (originalElement == null) return;

    JSExpression methodExpr = originalElement.getMethodExpression();
    // Computed before the reference check; it is only used to decide the declared-ness of the
    // final result.
    boolean isExplicitly = hasExplicitlyQualifierType(methodExpr);

    if (!(methodExpr instanceof JSReferenceExpression)) return;

    // Every candidate declaration is considered, and each one can add a type.
    ResolveResult[] results = ((JSReferenceExpression)methodExpr).multiResolve(false);
    JSFunctionItem matchedFunction = null;
    List<JSType> possibleResults = ContainerUtil.newArrayList();

    for (ResolveResult r : results) {
      PsiElement element = r.getElement();
      if (element == null || !element.isValid()) continue;

      // Calling a parameter, such as a callback: its declared type, or else a type inferred from
      // context, gives the function type whose parameter at paramIndex is taken.
      if (element instanceof JSParameter) {
        JSType definedParameterType = ((JSParameter)element).getType();
        final JSEvaluateContext context = new JSEvaluateContext(null);
        JSType type = definedParameterType != null
                      ? definedParameterType
                      : JSContextTypeEvaluator.getParameterType((JSParameter)element, context, myExpectedTypeKind);
        // The inferred type is used only when the evaluation context reports no elements to apply.
        if (context.isJSElementsToApplyEmpty() && type instanceof JSFunctionTypeImpl) {
          final JSType index = JSContextTypeEvaluator.getTypeByFunctionParamIndex((JSFunctionTypeImpl)type, paramIndex);
          if (index != null) {
            possibleResults.add(index);
          }
        }
      }
      else {
        List<JSFunctionWithSubstitutor> functionsWithSubstitutor = calcFunctionsForArgumentList(originalElement, element);
        if (functionsWithSubstitutor.size() == 0) continue;

        for (JSFunctionWithSubstitutor functionWithSubstitutor : functionsWithSubstitutor) {
          // matchedFunction ends up as the last function processed, which is what postProcessType
          // receives.
          matchedFunction = functionWithSubstitutor.myFunctionItem;

          JSTypeSubstitutor typeSubstitutor = functionWithSubstitutor.myTypeSubstitutor;
          // Without generic substitution, the parameter types are taken as declared.
          if (typeSubstitutor == null || typeSubstitutor.isEmpty()) {
            addPossibleTypes(paramIndex, matchedFunction, possibleResults);
          } else {
            if (matchedFunction instanceof JSFunction) {
              // With a substitutor, the function type is built without type arguments, the
              // generics are substituted, and then the parameter at paramIndex is picked from the
              // result.
              TypeScriptJSFunctionTypeImpl functionType = TypeScriptTypeParser.buildFunctionTypeWithoutTypeArguments((JSFunction)matchedFunction);
              JSType type = JSTypeUtils.applyGenericArguments(functionType, typeSubstitutor);
              if (type instanceof JSFunctionTypeImpl) {
                addPossibleTypes(paramIndex, (JSFunctionTypeImpl)type, possibleResults);
              }
            }
          }
        }
      }
    }

    if (!possibleResults.isEmpty()) {
      // One candidate is used directly; several are combined into a composite type that is then
      // simplified.
      if (possibleResults.size() == 1) {
        myResult = ContainerUtil.getFirstItem(possibleResults);
      } else {
        myResult = JSCompositeTypeImpl.optimizeTypeIfComposite(
          new JSCompositeTypeImpl(JSTypeSourceFactory.createTypeSource(myGrandParent, false), possibleResults));
      }
      // When the qualifier's type isn't strict, the result is marked as not explicitly declared.
      if (!isExplicitly) {
        myResult = JSTypeUtils.copyWithExplicitlyDeclared(myResult, false);
      }
    }

    // The hook runs even when nothing was found, and matchedFunction may be null.
    postProcessType(matchedFunction, (JSReferenceExpression)methodExpr, paramIndex);
  }

  @Override public void visitJSVariable(final JSVariable node) {
    // A variable's initializer is expected to have the variable's own type.
    myResult = node.getType();
  }

  @Override public void visitJSAssignmentExpression(final JSAssignmentExpression node) {
    JSExpression lOperand = node.getLOperand();

    if (lOperand != null) {
      // Works on the original element of the left side rather than the copy being analysed.
      lOperand = PsiUtilCore.getOriginalElement(lOperand, lOperand.getClass());

      if (lOperand instanceof JSDefinitionExpression) { // cut off assignments to itself
        final JSExpression expression = ((JSDefinitionExpression)lOperand).getExpression();
        if (expression instanceof JSReferenceExpression) {
          final PsiElement resolve = ((JSReferenceExpression)expression).resolve();

          // When the left-hand reference resolves to a declaration that counts as that same
          // reference, no expectation is produced and myResult stays null.
          if (resolve != null && JSResolveUtil.isSameReference((JSReferenceExpression)expression, resolve)) {
            return;
          }
        }
      }
      // Otherwise the right side is expected to have the left side's type.
      myResult = JSResolveUtil.getQualifiedExpressionJSType(lOperand, myGrandParent.getContainingFile());
    }
  }

  protected void findRestParameterExpectedType(final JSParameterItem param) {
    // Default hook: Object, with the type source anchored at myParent rather than the grandparent.
    myResult = createNamedType("Object", myParent);
  }

  protected JSType createNamedType(String name,final PsiElement context) {
    // Named types are built with a source marked as explicitly declared and anchored at the given
    // context.
    return JSNamedType.createType(name, JSTypeSourceFactory.createTypeSource(context, true), JSContext.INSTANCE);
  }

  /**
   * Returns false only for a TypeScript qualified call whose qualifier has an evaluable type that
   * isn't strict; non-TypeScript code, unqualified calls and qualifiers without a type give true.
   */
  private static boolean hasExplicitlyQualifierType(JSExpression methodExpr) {
    if (methodExpr instanceof JSReferenceExpression && DialectDetector.isTypeScript(methodExpr)) {
      JSExpression qualifier = ((JSReferenceExpression)methodExpr).getQualifier();
      if (qualifier != null) {
        JSTypeEvaluationResult expressionType = JSTypeEvaluator.getExpressionType(qualifier);
        if (expressionType != null) {
          JSType type = expressionType.getType();
          if (type != null) {
            return TypeScriptUtil.isStrictType(type);
          }
        }
      }
    }
    return true;
  }

  /**
   * Turns a function item's parameters into a type list, noting whether the last parameter is a
   * rest parameter.
   */
  private static void addPossibleTypes(int paramIndex, JSFunctionItem matchedFunction, List<JSType> possibleResults) {
    if (matchedFunction != null) {
      JSParameterItem[] params = matchedFunction.getParameters();
      if (params.length == 0) return;

      List<JSType> parameterTypes = Arrays.stream(params)
        .map(JSParameterItem::getType)
        .collect(Collectors.toList());

      addPossibleTypes(paramIndex, parameterTypes, params[params.length - 1].isRest(), possibleResults);
    }
  }

  /**
   * Same as the function-item version, but for a function type's parameter decorators.
   */
  private static void addPossibleTypes(int paramIndex, JSFunctionTypeImpl matchedFunction, List<JSType> possibleResults) {
    if (matchedFunction != null) {
      List<JSParameterTypeDecorator> parameters = matchedFunction.getParameters();
      if (parameters.isEmpty()) return;

      List<JSType> parameterTypes = parameters.stream()
        .map(JSParameterTypeDecorator::getType)
        .collect(Collectors.toList());

      addPossibleTypes(paramIndex, parameterTypes, parameters.get(parameters.size() - 1).isRest(), possibleResults);
    }
  }

  /**
   * An index inside the list picks that parameter; a larger index picks the last one only when it
   * is a rest parameter. For `f(a, ...r)`, index 3 gets r's type as stored; without the rest,
   * index 3 of two parameters adds nothing.
   */
  private static void addPossibleTypes(int paramIndex, List<JSType> params, boolean isLastRest, List<JSType> possibleResults) {
    JSType param = null;
    if (paramIndex < params.size()) {
      param = params.get(paramIndex);
    } else if (params.size() > 0 && isLastRest) {
      param = ContainerUtil.getLastItem(params);
    }

    if (param != null) {
      possibleResults.add(param);
    }
  }

  /**
   * Chooses which signatures of the resolved element count for the call; an empty list means the
   * argument's parameter type can't be deduced.
   */
  @NotNull
  protected List<JSFunctionWithSubstitutor> calcFunctionsForArgumentList(@NotNull JSCallExpression originalElement,
                                                                         PsiElement resolvedElement) {
    ArrayList<JSFunctionWithSubstitutor> funcs = new ArrayList<>();

    Collection<JSFunctionWithSubstitutor>
      functions = JSPsiImplUtils.calculatePossibleFunctions(resolvedElement, originalElement);
    if (functions.size() == 0) return Collections.emptyList();

    final boolean isTypeScript = DialectDetector.isTypeScript(originalElement);
    // In EXPECTED mode, a single TypeScript candidate is expanded to all its overload signatures,
    // and each one shares the candidate's substitutor.
    if (myExpectedTypeKind == JSExpectedTypeKind.EXPECTED && isTypeScript && functions.size() == 1) {
      JSFunctionWithSubstitutor overload = ContainerUtil.getFirstItem(functions);
      final JSFunctionItem functionItem = overload == null ? null : overload.myFunctionItem;

      if (functionItem instanceof TypeScriptFunction) {
        for(JSFunctionItem o:TypeScriptPsiUtil.getAllOverloadSignatures((TypeScriptFunction)functionItem)) {
          funcs.add(new JSFunctionWithSubstitutor(o, overload.myTypeSubstitutor));
        }
        return funcs;
      }
    }

    // Several TypeScript candidates make the parameter ambiguous, so none are used.
    if (isTypeScript && functions.size() > 1) {
      // several candidates, parameter type can't be deduced
      return Collections.emptyList();
    }

    // Outside TypeScript only the first candidate is used, even when there are several.
    funcs.add(ContainerUtil.getFirstItem(functions));
    return funcs;
  }

  /**
   * Hook with an empty body that subclasses can use to adjust myResult after a call argument has
   * been processed.
   */
  protected void postProcessType(@Nullable JSFunctionItem item, @NotNull JSReferenceExpression expr, final int paramIndex) {}
}
