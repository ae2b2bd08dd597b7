/*
 * Type-checking helpers for JavaScript and ECMAScript 4 PSI. They compare an expression's resolved
 * JSType with the type its context demands and register problems, with quick fixes, on an
 * AnnotationHolder. The contexts are an assignment target, a return type, a conditional's expected
 * type, the left side of an equality comparison, a unary numeric operand and a for-in variable.
 * Most paths end in checkExpressionIsAssignableToType. It resolves the expression type, tests
 * assignability, skips dynamic XML or flash.utils.Proxy receivers, gathers cast, inheritance,
 * change-type, change-signature or JSDoc fixes, and reports. All methods are static and keep no
 * state between calls.
 */
package com.intellij.lang.javascript.validation;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.lang.Language;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.inspections.JSCheckFunctionSignaturesInspection;
import com.intellij.lang.javascript.inspections.JSValidateTypesInspection;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSCommonTypeNames;
import com.intellij.lang.javascript.psi.JSConditionalExpression;
import com.intellij.lang.javascript.psi.JSDestructuringObject;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.XmlBackedJSClass;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.primitives.JSBooleanType;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.primitives.JSObjectType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.lang.javascript.refactoring.changeSignature.JSMethodDescriptor;
import com.intellij.lang.javascript.refactoring.changeSignature.JSParameterInfo;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringUtil;
import com.intellij.lang.javascript.validation.fixes.ChangeJSDocTypeFix;
import com.intellij.lang.javascript.validation.fixes.ChangeSignatureFix;
import com.intellij.lang.javascript.validation.fixes.ChangeTypeFix;
import com.intellij.lang.javascript.validation.fixes.CreateInheritanceFix;
import com.intellij.lang.javascript.validation.fixes.JSInsertCastFix;
import com.intellij.lang.javascript.validation.fixes.RemoveASTNodeFix;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.Trinity;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ProcessingContext;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ValidateTypesUtil {
  /**
   * Qualified class name that checkTypesInForIn tests the collection type against; a collection
   * assignable to it skips all checks on the loop variables.
   */
  @NonNls public static final String FLASH_UTILS_DICTIONARY = "flash.utils.Dictionary";

  /**
   * Only ++, --, unary + and unary - in ECMAScript 4 files are checked. The operand must be
   * assignable to an instance Number type, otherwise the implicit-coercion problem is reported
   * without a change-type fix. A null operand is ignored.
   */
  static void checkNumericTypesInUnaryOperation(IElementType operationSign, JSExpression expression, AnnotationHolder holder) {
    if (expression != null &&
        (JSTokenTypes.PLUSPLUS == operationSign || JSTokenTypes.MINUSMINUS == operationSign || JSTokenTypes.PLUS == operationSign ||
         JSTokenTypes.MINUS == operationSign) &&

        expression.getContainingFile().getLanguage().isKindOf(JavaScriptSupportLoader.ECMA_SCRIPT_L4)) {
      // check if expr type is numeric
      checkExpressionIsAssignableToType(
        expression,
        JSNamedType.createType("Number", JSTypeSourceFactory.createTypeSource(expression, true), JSNamedType.StaticOrInstance.INSTANCE),
        holder,
        expression.getContainingFile(),
        "javascript.expression.type.implicitly.coerced.to.unrelated.type",
        null
      );
    }
  }

  static void checkTypesInConditionalExpr(JSConditionalExpression node, AnnotationHolder holder) {
    final JSExpression thenBranch = node.getThen();
    final JSExpression elseBranch = node.getElse();
    // An incomplete conditional, missing either branch, is not checked.
    if (thenBranch == null || elseBranch == null) {
      return;
    }

    PsiFile containingFile = node.getContainingFile();
    if (containingFile.getLanguage().isKindOf(JavaScriptSupportLoader.ECMA_SCRIPT_L4)) {
      // Without an expected type from the dialect handler nothing is reported, even when the two
      // branches have unrelated types.
      JSType expectedType = JSDialectSpecificHandlersFactory.findExpectedType(node);
      if (expectedType != null) {
        // A String expectation is waived when the conditional feeds a + whose left operand is
        // String, as isInStringConcatenation decides.
        if ("String".equals(expectedType.getTypeText()) && isInStringConcatenation(node)) {
          return;
        }

        // Each branch is checked on its own, so both branches can get a problem. No element is
        // passed, so no change-type fix is offered.
        checkExpressionIsAssignableToType(elseBranch, expectedType, holder, containingFile,
                                          "javascript.expression.type.implicitly.coerced.to.unrelated.type", null);
        checkExpressionIsAssignableToType(thenBranch, expectedType, holder, containingFile,
                                          "javascript.expression.type.implicitly.coerced.to.unrelated.type", null);
      }
    }
  }

  /**
   * Climbs past parentheses and enclosing conditionals. For s + (c ? 1 : (d ? 2 : 3)), the inner
   * conditional's parent is a parenthesized expression, then the outer conditional, so the method
   * recurses. The outer one's parent is again parentheses, then the + whose left operand s
   * resolves to String, so the result is true. Any other ancestor, or a + with a non-String left
   * operand, gives false.
   */
  private static boolean isInStringConcatenation(JSConditionalExpression node) {
    PsiElement parent = node.getParent();
    while (parent instanceof JSParenthesizedExpression) {
      parent = parent.getParent();
    }
    if (parent instanceof JSConditionalExpression) {
      return isInStringConcatenation((JSConditionalExpression)parent);
    }
    if (parent instanceof JSBinaryExpression) {
      IElementType sign = ((JSBinaryExpression)parent).getOperationSign();
      if (sign == JSTokenTypes.PLUS) {
        final String type =
          JSResolveUtil.getQualifiedExpressionType(((JSBinaryExpression)parent).getLOperand(), node.getContainingFile());
        if ("String".equals(type)) return true;
      }
    }
    return false;
  }

  public static void checkTypesInAssignment(JSAssignmentExpression node, AnnotationHolder holder) {
    // Compound assignments go through the same path; only += on String or XMLList targets is
    // waived below.
    checkAssignableTypesInBinaryExpression(node, holder, "javascript.assigned.expression.type.mismatch");
  }

  /**
   * Checks the right operand against the left operand's type. This happens only when that type is
   * explicitly declared or has a function type, so inferred target types are never enforced here.
   */
  private static void checkAssignableTypesInBinaryExpression(JSBinaryExpression node, AnnotationHolder holder, String problemKey) {
    JSExpression lOperand = node.getLOperand();
    if (lOperand == null) {
      return;
    }
    JSExpression rOperand = node.getROperand();
    if (rOperand == null) {
      return;
    }

    PsiFile containingFile = node.getContainingFile();
    // The target's type decides both the += waiver and whether any check happens.
    JSType expressionJSType = JSResolveUtil.getExpressionJSType(lOperand, containingFile);

    // string and XMLList targets accept any operand of +=
    if (((expressionJSType instanceof JSStringType) || "XMLList".equals(expressionJSType.getTypeText())) &&
        node.getOperationSign() == JSTokenTypes.PLUSEQ) {
      return;
    }

    // The source records where the type came from. It is read once and used for the declared-type
    // test and for finding the declaring variable.
    JSTypeSource source = expressionJSType.getSource();
    if ((expressionJSType != JSType.NO_TYPE && source != null && source.isExplicitlyDeclared()) || JSTypeUtils.hasFunctionType(expressionJSType)) {
      // When the declaration is a variable it is handed on, so the problem can offer to change
      // that variable's type or its doc type.
      JSVariable variableToFixTypeOf = source != null && source.getSourceElement() instanceof JSVariable ?
                                       (JSVariable)source.getSourceElement() : null;

      checkExpressionIsAssignableToType(rOperand, expressionJSType, holder, containingFile, problemKey, variableToFixTypeOf);
    }
  }

  /**
   * A reference expression is checked by its resolved qualified type. Any other non-null element
   * is reported at once with its own text as the actual type. A null element, such as a missing
   * for-in type annotation, is silently accepted.
   */
  private static void checkTypeIs(PsiElement type, PsiElement node, AnnotationHolder holder, final String typeName, String key) {
    if (type instanceof JSReferenceExpression) {
      checkTypeIs((JSExpression)type, node, holder, typeName, key);
    }
    else if (type != null) {
      JSAnnotatingVisitor.registerProblem(
        node,
        JSBundle.message(key, new Object[] {typeName, type.getText()}),
        getHighlightTypeForTypeOrSignatureProblem(node),
        holder,
        JSValidateTypesInspection.SHORT_NAME
      );
    }
  }

  /**
   * Compares qualified type names as strings. "*" counts as matching anything. An unresolved
   * (null) type does not match, so it is reported with null as the actual name.
   */
  public static void checkTypeIs(JSExpression rOperand, PsiElement node, AnnotationHolder holder, final String typeName, String key) {
    final String expressionType = JSResolveUtil.getQualifiedExpressionType(rOperand, rOperand.getContainingFile());

    if (!typeName.equals(expressionType) && !"*".equals(expressionType)) {
      JSAnnotatingVisitor.registerProblem(
        node,
        JSBundle.message(key, new Object[] {typeName, expressionType}),
        getHighlightTypeForTypeOrSignatureProblem(node),
        holder,
        JSValidateTypesInspection.SHORT_NAME
      );
    }
  }

  /**
   * The result has one entry per argument in source order, so indexes line up with the arguments.
   * A null list gives an empty immutable list.
   */
  @NotNull
  public static List<JSType> getArgumentTypes(@Nullable JSArgumentList argumentList) {
    if (argumentList == null) return  Collections.emptyList();
    JSExpression[] arguments = argumentList.getArguments();
    PsiFile file = argumentList.getContainingFile();
    List<JSType> argumentTypes = new ArrayList<JSType>(arguments.length);

    for (JSExpression argument : arguments) {
      argumentTypes.add(JSResolveUtil.getExpressionJSType(argument, file));
    }
    return argumentTypes;
  }

  public static void reportProblemIfNotOneParameter(JSCallExpression node, AnnotationHolder holder) {
    // The text "one" is only the message argument; the numeric count 1 is what is compared.
    reportProblemIfNotExpectedCountOfParameters(node, holder, 1, "one");
  }

  public static void reportProblemIfNotExpectedCountOfParameters(JSCallExpression node,
                                                                 AnnotationHolder holder,
                                                                 final int expectedParametersCount,
                                                                 final String expectedParamsText) {
    final JSArgumentList argumentList = node.getArgumentList();
    // A call without an argument list counts as a mismatch. The problem is filed under the
    // function-signature inspection, not the type inspection.
    if (argumentList == null || argumentList.getArguments().length != expectedParametersCount) {
      JSAnnotatingVisitor.registerProblem(
        getPlaceForSignatureProblem(node, argumentList),
        JSBundle.message("javascript.invalid.number.of.parameters", new Object[] {expectedParamsText}),
        getHighlightTypeForTypeOrSignatureProblem(node),
        holder,
        JSCheckFunctionSignaturesInspection.SHORT_NAME
      );
    }
  }

  /**
   * A one-line argument list is itself the highlight target. When the list is absent or spans
   * several lines, the target becomes the last leaf of the method expression (for example foo in
   * a.b.foo). Without a method expression it becomes the first leaf of the call.
   */
  public static PsiElement getPlaceForSignatureProblem(final JSCallExpression node, @Nullable final JSArgumentList argumentList) {
    if (argumentList == null || argumentList.textContains('\n')) {
      final JSExpression expression = node.getMethodExpression();
      if (expression != null) {
        return PsiTreeUtil.lastChild(expression);
      }
      else {
        return PsiTreeUtil.firstChild(node);
      }
    }
    else {
      return argumentList;
    }
  }

  /**
   * Returns (minimum argument count, maximum argument count, has rest parameter). Each
   * destructured field counts once in the loop, but a destructuring object takes one argument, so
   * the extra fields are subtracted afterwards. For parameters a, b and c inside one object, then
   * optional d: the loop yields min 3 and max 4 with two fields in one object. The correction
   * subtracts 2 - 1 = 1, giving min 2 and max 3.
   */
  public static Trinity<Integer, Integer, Boolean> getMinMaxParameters(JSParameter[] parameters) {
    // min/max parameter count
    boolean hasRest = false;
    // Sticky: after the first optional parameter, later non-rest parameters no longer raise the
    // minimum.
    boolean hasOptional = false;
    int minParameterLength = 0;
    int maxParameterLength = parameters.length;

    // The set holds distinct destructuring objects, so each object is counted as exactly one
    // argument slot.
    final Set<JSDestructuringObject> destructingObjectParams = new HashSet<JSDestructuringObject>();
    int paramInsideObjectCount = 0;
    
    for (JSParameter parameter : parameters) {
      final PsiElement parent = PsiTreeUtil.getParentOfType(parameter, JSDestructuringObject.class, JSParameterList.class);
      if (parent instanceof JSDestructuringObject) {
        destructingObjectParams.add((JSDestructuringObject)parent); 
        paramInsideObjectCount++;
      }
      
      hasOptional |= parameter.isOptional();
      if (parameter.isRest()) {
        hasRest = true;
        // A rest parameter makes the maximum unbounded, and it never adds to the minimum.
        maxParameterLength = Integer.MAX_VALUE;
      }
      else if (!hasOptional) {
        minParameterLength++;
      }
    }

    minParameterLength -= paramInsideObjectCount - destructingObjectParams.size();
    // With a rest parameter the maximum stays Integer.MAX_VALUE and no correction is applied.
    if (!hasRest) maxParameterLength -= paramInsideObjectCount - destructingObjectParams.size();
    return Trinity.create(minParameterLength, maxParameterLength, hasRest);
  }

  @Nullable
  public static Pair<Annotation, String> checkExpressionIsAssignableToType(
    JSExpression expr,
    final String type,
    AnnotationHolder holder,
    PsiFile containingFile,
    String problemKey,
    @Nullable PsiElement elementToChangeTypeOf
  ) {
    // "*" or null means any type, so no check is made and null is returned. Otherwise the type
    // text is turned into a JSType whose source is the checked expression.
    if (!"*".equals(type) && type != null) {
      return checkExpressionIsAssignableToType(
        expr,
        JSTypeUtils.createType(type, JSTypeSourceFactory.createTypeSource(expr)),
        holder,
        containingFile,
        problemKey,
        elementToChangeTypeOf
      );
    }
    return null;
  }

  /**
   * Returns the registered annotation together with the expression's resolved type text when a
   * problem is reported, and null when nothing is reported. The element argument decides which
   * change-type or change-signature fixes are attached.
   */
  @Nullable
  public static Pair<Annotation, String> checkExpressionIsAssignableToType(
    JSExpression expr,
    @NotNull final JSType jsType,
    AnnotationHolder holder,
    PsiFile containingFile,
    String problemKey,
    @Nullable PsiElement elementToChangeTypeOf
  ) {
    // NO_TYPE and ANY accept every expression.
    if (jsType == JSType.NO_TYPE || jsType == JSType.ANY) return null;
    // Expected types from non-ActionScript sources are enforced only when explicitly declared or
    // function-typed. Inferred plain-JavaScript types never cause a report.
    if (jsType.getSource() != null && jsType.getSource().getLanguage() != JSTypeSource.SourceLanguage.AS &&
        !jsType.getSource().isExplicitlyDeclared() && !JSTypeUtils.hasFunctionType(jsType)) {
      return null;
    }

    JSType expressionJSType = JSResolveUtil.getExpressionJSType(expr, containingFile);
    // An expression whose type cannot be resolved is never reported.
    if (expressionJSType == JSType.NO_TYPE) return null;
    String expressionType = expressionJSType.getResolvedTypeText();
    String type = jsType.getResolvedTypeText();
    boolean ecma = containingFile.getLanguage().isKindOf(JavaScriptSupportLoader.ECMA_SCRIPT_L4);

    // check for unrelated types
    boolean assignable = JSResolveUtil.isAssignableJSType(jsType, expressionJSType);

    if (!assignable) {
      // Finds the receiver of a dynamic access. For x.foo() the method expression x.foo is taken
      // and then its qualifier x. For new on an array literal there is no receiver.
      PsiElement exprToCheckForProxy = expr;
      if (exprToCheckForProxy instanceof JSCallExpression) {
        exprToCheckForProxy = ((JSCallExpression)exprToCheckForProxy).getMethodExpression();
        if (expr instanceof JSNewExpression && exprToCheckForProxy instanceof JSArrayLiteralExpression) {
          exprToCheckForProxy = null;
        }
      }
      if (exprToCheckForProxy instanceof JSReferenceExpression) {
        exprToCheckForProxy = ((JSReferenceExpression)exprToCheckForProxy).getQualifier();
      }
      // Literal receivers are not inspected, and only a receiver whose type resolves to a class
      // can waive the problem.
      if (exprToCheckForProxy instanceof JSExpression && !(exprToCheckForProxy instanceof JSLiteralExpression)) {
        final String typeOfImmediateTarget = JSResolveUtil.getQualifiedExpressionType((JSExpression)exprToCheckForProxy, containingFile);
        if (typeOfImmediateTarget != null) {
          PsiElement typeOfTarget = JSResolveUtil.findType(typeOfImmediateTarget, exprToCheckForProxy, true);
          if (typeOfTarget instanceof JSClass) {
            // XML and XMLList receivers, or this inside an XML-backed class in a plain JavaScript
            // file, waive the problem.
            if ("XML".equals(typeOfImmediateTarget) || "XMLList".equals(typeOfImmediateTarget) ||
                (containingFile.getLanguage() == JavascriptLanguage.INSTANCE &&
                 typeOfTarget instanceof XmlBackedJSClass &&
                 expr instanceof JSThisExpression)) {
              // check for xml indexing in ecma4
              return null;
            }

            // Proxy is always looked up through the ECMAScript 4 class resolver, in the receiver
            // class's resolve scope. If Proxy is not found, this waiver does not apply.
            JSClassResolver resolver =
              JSDialectSpecificHandlersFactory.forLanguage(JavaScriptSupportLoader.ECMA_SCRIPT_L4).getClassResolver();
            PsiElement parentClass = JSResolveUtil.unwrapProxy(
              resolver.findClassByQName("flash.utils.Proxy", typeOfTarget.getResolveScope()));

            if (parentClass instanceof JSClass && JSInheritanceUtil.isParentClass((JSClass) typeOfTarget, (JSClass) parentClass, false)) {
              // check for custom dynamic indexing with flash.utils.Proxy in ecma4
              return null;
            }
          }
        }
      }

      // add fixes for this problem
      Collection<LocalQuickFix> fixes = new ArrayList<LocalQuickFix>();

      // The cast fix is offered only in ECMAScript 4 files.
      if (ecma) {
        JSInsertCastFix insertCastFix = new JSInsertCastFix(type);
        fixes.add(insertCastFix);
      }

      // The inheritance fix is added only when tryCreateInheritanceFix finds a suitable pair of
      // classes.
      ContainerUtil.addIfNotNull(fixes, tryCreateInheritanceFix(type, expressionType, expr));
      if (elementToChangeTypeOf instanceof JSVariable) {
        PsiComment docComment = null;
        if (elementToChangeTypeOf instanceof JSParameter) {
          // The parameter's grandparent (parameter, then parameter list, then function) is taken
          // as the owning function.
          JSFunction function = (JSFunction)elementToChangeTypeOf.getParent().getParent();
          if (ecma) {
            // In ECMAScript 4 a signature change is proposed. Only this parameter takes the
            // expression's type; the others keep what the default provider gives.
            final List<JSParameterInfo> paramInfos = JSMethodDescriptor.getParameters(
              function,
              new JSMethodDescriptor.DefaultTypeProvider() {
                public String fun(JSParameter parameter) {
                  if (parameter == elementToChangeTypeOf) return expressionType;
                  return super.fun(parameter);
                }
              }
            );

            // The signature fix targets the first method findTopMethods returns, rather than the
            // function itself.
            JSFunction top = JSInheritanceUtil.findTopMethods(function).iterator().next();
            fixes.add(new ChangeSignatureFix(top, paramInfos));
          }
          else if (elementToChangeTypeOf.getContainingFile() == containingFile) {
            docComment = JSDocumentationUtils.findDocComment(elementToChangeTypeOf);
            if (docComment == null) docComment = JSDocumentationUtils.findFunctionComment(function);
          }
        }
        else if (ecma) {
          // fix var type in ecma4
          JSVariable var = (JSVariable)elementToChangeTypeOf;

          // A void expression type gets no change-type fix for the variable.
          if (!(expressionJSType instanceof JSVoidType)) {
            fixes.add(new ChangeTypeFix(var, expressionType, "javascript.fix.change.type"));
          }
        }
        else {
          docComment = JSDocumentationUtils.findDocComment(elementToChangeTypeOf);
        }
        // JSDoc type fixes are offered only outside ECMAScript 4, only for an explicitly declared
        // expected type, and only when a doc comment was found.
        if (!ecma && jsType.getSource() != null && jsType.getSource().isExplicitlyDeclared() && docComment != null) {
          fixes.add(new ChangeJSDocTypeFix((JSVariable)elementToChangeTypeOf, docComment, expressionJSType));
        }
      }
      else if (elementToChangeTypeOf instanceof JSFunction) {
        // try to fix return type
        JSFunction function = (JSFunction)elementToChangeTypeOf;

        // A method that takes part in a hierarchy gets a signature change at the top method with
        // its return type overridden to the expression type. A standalone function gets a direct
        // return-type change.
        if (ecma) {
          if (JSInheritanceUtil.participatesInHierarchy(function)) {
            final List<JSParameterInfo> paramInfos = JSMethodDescriptor.getParameters(function);

            JSFunction top = JSInheritanceUtil.findTopMethods(function).iterator().next();
            fixes.add(new ChangeSignatureFix(top, paramInfos) {
              protected String getOverriddenReturnType() {
                return expressionType;
              }
            });
          } else {
            fixes.add(new ChangeTypeFix(function, expressionType, "javascript.fix.set.method.return.type"));
          }
        }
        else {
          // Outside ECMAScript 4 the return type can only be fixed through an existing doc
          // comment; without one, no return-type fix is offered.
          final PsiComment comment = JSDocumentationUtils.findDocComment(function);
          if (comment != null) {
            fixes.add(new ChangeJSDocTypeFix(function, comment, expressionJSType));
          }
        }
      }

      // The message receives the presentable expected type first and the actual type second.
      // Severity follows getHighlightTypeForTypeOrSignatureProblem.
      Annotation annotation = JSAnnotatingVisitor.registerProblem(
        expr,
        JSBundle.message(
          problemKey,
          new Object[] {jsType.getTypeText(JSType.TypeTextFormat.PRESENTABLE), expressionJSType.getTypeText(JSType.TypeTextFormat.PRESENTABLE)}),
        getHighlightTypeForTypeOrSignatureProblem(expr),
        holder,
        JSValidateTypesInspection.SHORT_NAME,
        fixes.toArray(new LocalQuickFix[fixes.size()])
      );

      // Null is returned when registerProblem produced no annotation, so callers cannot tell "not
      // registered" from "no problem".
      return annotation != null ? Pair.create(annotation, expressionType) : null;
    }
    else if (ecma && checkIfNullIsAssignedToNumeric(expr, jsType.getTypeText(), expressionType)) {
      Annotation annotation = JSAnnotatingVisitor.registerProblem(
        expr,
        JSBundle.message("javascript.expression.type.implicitly.coerced.to.unrelated.type", type, expressionType),
        ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
        HighlightDisplayLevel.WARNING,
        holder,
        JSValidateTypesInspection.SHORT_NAME
      );

      return annotation != null ? Pair.create(annotation, expressionType) : null;
    }
    return null;
  }

  /**
   * Offers to make the actual class extend or implement the expected one. It returns null for
   * built-in type names, unresolved or non-class types, library actual classes and final expected
   * classes. It also returns null when the expected type is a class and the actual class already
   * has a non-Object superclass, or is an interface. For example, expected interface IFoo with
   * actual class Bar extends Baz gives an implement fix. Expected class Base with the same Bar
   * gives null.
   */
  @Nullable
  public static LocalQuickFix tryCreateInheritanceFix(final String expectedType, final String actualType, final PsiElement context) {
    if (ArrayUtil.contains(expectedType, JSCommonTypeNames.ALL)) {
      return null;
    }

    final PsiElement expectedClass = JSResolveUtil.findType(expectedType, context, true);
    if (!(expectedClass instanceof JSClass)) return null;

    final PsiElement actualClass = JSResolveUtil.findType(actualType, context, true);
    if (!(actualClass instanceof JSClass)) return null;

    if (JSRefactoringUtil.isInLibrary(actualClass)) return null;

    if (
      ((JSClass)expectedClass).getAttributeList() != null &&
      ((JSClass)expectedClass).getAttributeList().hasModifier(JSAttributeList.ModifierType.FINAL)
    ) {
      return null;
    }

    if (!((JSClass)expectedClass).isInterface() &&
        ((JSClass)actualClass).getSuperClasses().length > 0 &&
        !JSResolveUtil.isObjectClass(((JSClass)actualClass).getSuperClasses()[0])
    ) {
      return null;
    }

    if (!((JSClass)expectedClass).isInterface() && ((JSClass)actualClass).isInterface()) {
      return null;
    }

    return new CreateInheritanceFix(actualClass, ((JSClass)expectedClass).getQualifiedName(), ((JSClass)expectedClass).isInterface());
  }

  /** The fix that casts the expression to the expected type, as the ActionScript checks offer it. */
  public static LocalQuickFix jsInsertCastFix(String type) {
    return new JSInsertCastFix(type);
  }

  /** The fix that changes the declared type of a variable, or the return type of a function, to the given type. */
  public static LocalQuickFix changeTypeFix(JSNamedElement element, String type, String messageKey) {
    return new ChangeTypeFix(element, type, messageKey);
  }

  /** The fix that removes the expression, named by the message key. */
  public static LocalQuickFix removeASTNodeFix(JSExpression expression, String messageKey) {
    // RemoveASTNodeFix takes the message key first and the AST node second, the reverse of this
    // factory's parameter order.
    return new RemoveASTNodeFix(messageKey, expression.getNode());
  }

  /**
   * The fix that changes the signature of the top of the function's override chain: the parameters get the types the
   * provider gives, and the return type becomes the overridden one when it is given.
   */
  public static LocalQuickFix changeSignatureFix(JSFunction function, com.intellij.util.Function<JSParameter, String> typeProvider,
                                                 @Nullable final String overriddenReturnType) {
    // Each parameter's type comes from the provider. The change is applied to the first method
    // findTopMethods returns.
    final List<JSParameterInfo> paramInfos = JSMethodDescriptor.getParameters(function, typeProvider);
    JSFunction top = JSInheritanceUtil.findTopMethods(function).iterator().next();
    return new ChangeSignatureFix(top, paramInfos) {
      protected String getOverriddenReturnType() {
        return overriddenReturnType;
      }
    };
  }

  /**
   * True only for the literal null, whose resolved type is "*", going into Number, int or uint.
   * For example, var n:int = null gives expression type "*", a first token of NULL_KEYWORD and
   * type "int", so the result is true.
   */
  public static boolean checkIfNullIsAssignedToNumeric(final JSExpression expr, final String type, final String expressionType) {
    if ("*".equals(expressionType) &&
        expr instanceof JSLiteralExpression &&
        expr.getFirstChild().getNode().getElementType() == JSTokenTypes.NULL_KEYWORD &&
        ("Number".equals(type) || "int".equals(type) || "uint".equals(type))
      ){
      return true;
    }
    return false;
  }

  /**
   * Reports only when both sides have explicitly declared types that are unrelated in both
   * directions, after several waivers. Apart from the null-to-numeric case, inferred types on
   * either side never cause a report.
   */
  private static void checkExpressionIsComparableToType(
    JSExpression expr,
    @NotNull final JSType type,
    boolean strictComparison,
    AnnotationHolder holder,
    PsiFile containingFile,
    String problemKey
  ) {
    // A left side with no type or any type can be compared with anything.
    if (type == JSType.NO_TYPE || type == JSType.ANY) return;

    final JSType expressionType = JSResolveUtil.getExpressionJSType(expr, containingFile);

    boolean ecma = containingFile.getLanguage().isKindOf(JavaScriptSupportLoader.ECMA_SCRIPT_L4);
    // check for unrelated types
    JSTypeSource typeSource = type.getSource();
    final JSTypeSource expressionTypeSource = expressionType.getSource();

    if (typeSource != null && typeSource.isExplicitlyDeclared() &&
        expressionTypeSource != null && expressionTypeSource.isExplicitlyDeclared() &&
        !JSResolveUtil.isAssignableJSType(type, expressionType)) {
      // Operands typed as no type, any, or boolean are never reported.
      if (expressionType == JSType.NO_TYPE || expressionType == JSType.ANY ||
          expressionType instanceof JSBooleanType) return;

      // A type that comes from a parameter in plain JavaScript, on either side, waives the check.
      if ((typeSource.getLanguage() == JSTypeSource.SourceLanguage.JS && typeSource.getSourceElement() instanceof JSParameter) ||
          (expressionTypeSource.getLanguage() == JSTypeSource.SourceLanguage.JS && expressionTypeSource.getSourceElement() instanceof JSParameter)
        ) {
        return;
      }

      // Loose == and != between Object, String and Number types are allowed. For s:String ==
      // n:Number nothing is reported, but s === n can be reported.
      if (!strictComparison &&
          (type instanceof JSObjectType || type instanceof JSStringType || type instanceof JSNumberType) &&
          (expressionType instanceof JSObjectType || expressionType instanceof JSStringType || expressionType instanceof JSNumberType)) {
        return;
      }
      // In ECMAScript 4, an interface type on either side waives the problem.
      if (ecma) {
        final JSClass expressionTypeClass = expressionType.resolveClass();
        if (expressionTypeClass != null && expressionTypeClass.isInterface()) return;
        final JSClass typeClass = type.resolveClass();
        if (typeClass != null && typeClass.isInterface()) return;
      }
      // The reverse direction is also accepted. For a left side typed Sub and a right side typed
      // Base, Sub does not accept Base, but Base accepts Sub, so nothing is reported.
      if (JSResolveUtil.isAssignableJSType(expressionType, type)) {
        return;
      }

      // The cast fix is offered only in ECMAScript 4; elsewhere the problem has no fixes.
      LocalQuickFix[] fixes = LocalQuickFix.EMPTY_ARRAY;
      if (ecma) {
        JSInsertCastFix insertCastFix = new JSInsertCastFix(type.getTypeText());
        fixes = new LocalQuickFix[]{insertCastFix};
      }

      JSAnnotatingVisitor.registerProblem(
        expr,
        JSBundle.message(problemKey, new Object[] {type.getTypeText(), expressionType.getTypeText()}),
        getHighlightTypeForTypeOrSignatureProblem(expr),
        holder,
        JSValidateTypesInspection.SHORT_NAME,
        fixes
      );
    }
    else if (ecma && checkIfNullIsAssignedToNumeric(expr, type.getTypeText(), expressionType.getTypeText())) {
      JSAnnotatingVisitor.registerProblem(
        expr,
        JSBundle.message("javascript.expression.type.implicitly.coerced.to.unrelated.type", type.getTypeText(), expressionType.getTypeText()),
        getHighlightTypeForTypeOrSignatureProblem(expr),
        null,
        holder,
        JSValidateTypesInspection.SHORT_NAME
      );
    }
  }

  public static ProblemHighlightType getHighlightTypeForTypeOrSignatureProblem(@NotNull PsiElement node) {
    // Languages are compared by identity, not isKindOf. A dialect that is only a kind of one of
    // these gets GENERIC_ERROR_OR_WARNING.
    Language language = node.getContainingFile().getLanguage();
    if (language == JavaScriptSupportLoader.ECMA_SCRIPT_L4 ||
        language == JavaScriptSupportLoader.TYPESCRIPT) {
      return ProblemHighlightType.GENERIC_ERROR;
    }
    return ProblemHighlightType.GENERIC_ERROR_OR_WARNING;
  }


  /**
   * Only plain for-in loops with a var declaration are checked; for each loops and loops over
   * existing variables are skipped.
   */
  public static void checkTypesInForIn(JSForInStatement node, AnnotationHolder holder) {
    if (node.isForEach()) {
      return;
    }
    final JSVarStatement statement = node.getDeclarationStatement();
    if (statement == null) {
      return;
    }
    PsiFile containingFile = node.getContainingFile();
    final JSExpression collectionExpression = node.getCollectionExpression();
    String expressionType = JSResolveUtil.getQualifiedExpressionType(collectionExpression, containingFile);

    // A collection assignable to flash.utils.Dictionary skips every check on the loop variables.
    if (JSResolveUtil.isAssignableType(FLASH_UTILS_DICTIONARY, expressionType, containingFile)) {
      return; // ecma4
    }

    for (JSVariable var : statement.getVariables()) {
      final PsiElement typeElement = var.getTypeElement();
      final String typeElementText = typeElement == null ? null : typeElement.getText();

      // Numeric or String index variables over an Array are accepted; for example, for (var i:int
      // in arr) with arr typed Array passes.
      if (typeElementText != null && isValidArrayIndexType(typeElementText) &&
          JSResolveUtil.isAssignableType("Array", expressionType, containingFile)) {
        continue;
      }
      // && binds tighter than ||. The problem is raised for an Object or * variable type, or for
      // any non-String type when the collection is Object. For example, var k:int over an Object
      // collection is reported.
      if (typeElement != null &&
          ("Object".equals(typeElementText) ||
           "*".equals(typeElementText) ||
           "Object".equals(expressionType) &&
           !"String".equals(typeElementText)
          )) {
        JSAnnotatingVisitor.registerProblem(
          typeElement,
          JSBundle.message("javascript.incorrect.array.type.in.for-in"),
          ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
          holder,
          JSValidateTypesInspection.SHORT_NAME
        );
        continue;
      }
      // Otherwise the variable must be typed XML when iterating an XMLList and String in every
      // other case. An untyped variable (null element) passes because checkTypeIs ignores null.
      checkTypeIs(typeElement, typeElement, holder, "XMLList".equals(expressionType) ? "XML" : "String",
                  "javascript.incorrect.variable.type.mismatch");
    }
  }

  private static boolean isValidArrayIndexType(final String typeElementText) {
    // These four names are the only index types accepted for Array collections in
    // checkTypesInForIn.
    return "String".equals(typeElementText) || "int".equals(typeElementText) || "uint".equals(typeElementText) ||
           "Number".equals(typeElementText);
  }

  public static void checkTypesInReturnStatement(JSReturnStatement node, AnnotationHolder holder) {
    JSExpression expression = node.getExpression();
    if (expression == null) return;

    // Uses the nearest enclosing function; a return outside any function is not checked.
    final JSFunction fun = (JSFunction) PsiTreeUtil.getParentOfType(node, JSFunction.class);
    if (fun == null) {
      return; // we are in global code
    }

    JSType type = fun.getReturnType();
    JSTypeSource source = type.getSource();

    // An override without a declared return type inherits the expected type from the nearest
    // overridden method. The processor records each method it visits and continues only while that
    // method has NO_TYPE, so it stops at the first one with some return type.
    if ((type == JSType.NO_TYPE || (source != null && !source.isExplicitlyDeclared())) && fun.isOverride()) {
      final Ref<JSFunction> overridden = Ref.create(null);
      JSInheritanceUtil.processNearestOverriddenMethods(fun, new Processor<JSFunction>() {
        public boolean process(JSFunction function) {
          overridden.set(function);
          return function == null || JSType.NO_TYPE == function.getReturnType();
        }
      });
      if (!overridden.isNull()) {
        type = overridden.get().getReturnType();
      }
    }

    // If no overridden method supplies a type, nothing is checked.
    if (type == JSType.NO_TYPE) return;
    PsiFile containingFile = fun.getContainingFile();

    String actualType = JSResolveUtil.getQualifiedExpressionType(expression, containingFile);

    // A void function rejects any returned expression whose qualified type is not "void". It
    // offers to remove the expression or to set the return type to the actual type.
    if (type instanceof JSVoidType) {
      if (!"void".equals(actualType)) {
        JSAnnotatingVisitor.registerProblem(
          node,
          JSBundle.message("javascript.cannot.return.expression.from.function.with.void.result.type"),
          getHighlightTypeForTypeOrSignatureProblem(node),
          holder,
          JSValidateTypesInspection.SHORT_NAME,
          new RemoveASTNodeFix("javascript.cannot.return.expression.from.function.with.void.result.type.fix", expression.getNode()),
          new ChangeTypeFix(fun, actualType, "javascript.fix.set.method.return.type")
        );
      }
    } else {
      // Passing the function enables the return-type and signature fixes in
      // checkExpressionIsAssignableToType.
      checkExpressionIsAssignableToType(
        expression, type, holder,
        containingFile,
        "javascript.returned.expression.type.mismatch", fun);
    }
  }

  public static void checkTypesInBinaryExpression(JSBinaryExpression node, AnnotationHolder holder) {
    IElementType sign = node.getOperationSign();
    JSExpression lOperand = node.getLOperand();
    if (lOperand == null) {
      return;
    }
    JSExpression rOperand = node.getROperand();
    if (rOperand == null) {
      return;
    }
    // Only ==, !=, === and !== are checked; the last two count as strict comparisons. The right
    // operand is measured against the left operand's type.
    if (sign == JSTokenTypes.EQEQ || sign == JSTokenTypes.NE || sign == JSTokenTypes.EQEQEQ || sign == JSTokenTypes.NEQEQ) {
      PsiFile containingFile = node.getContainingFile();
      checkExpressionIsComparableToType(
        rOperand,
        JSResolveUtil.getExpressionJSType(lOperand, containingFile),
        sign == JSTokenTypes.EQEQEQ || sign == JSTokenTypes.NEQEQ,
        holder,
        containingFile,
        "javascript.binary.operand.type.mismatch"
      );
    }
  }

  public static boolean hasRequiredParameters(JSFunction method) {
    // True as soon as a parameter is neither rest nor has an initializer. A function without
    // parameters gives false.
    for(JSParameter p:method.getParameterList().getParameters()) {
      if (!p.isRest() && !p.hasInitializer()) return true;
    }    

    return false;
  }

  public static boolean emptyReturnIsAcceptable(final JSFunction function, final JSType type) {
    // The undefined type is built with the function as its source, so the assignability checks see
    // where it came from.
    JSType undefinedType = new JSUndefinedType(JSTypeSourceFactory.createTypeSource(function));
    // An empty return is accepted for no type, any or void. It is also accepted for a non-Object
    // type that takes undefined directly and without coercion. Object types are always rejected
    // here.
    return type == JSType.NO_TYPE ||
           type == JSType.ANY ||
           type instanceof JSVoidType ||
           !(type instanceof JSObjectType) &&
           type.isDirectlyAssignableType(undefinedType, new ProcessingContext()) &&
           JSTypeUtils.typeCanBeAssignedWithoutCoercion(type, undefinedType);
  }
}
