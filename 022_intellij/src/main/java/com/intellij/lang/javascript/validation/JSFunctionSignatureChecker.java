/*
 * Checks call and `new` expressions against the signature of their target, reporting wrong
 * argument counts and argument types that do not fit through the abstract registerProblem that
 * subclasses supply. checkFunction is the entry point. Class targets go to checkConstructorCall,
 * which resolves the constructor and either re-enters checkFunctionInternal or reports arguments
 * to an implicit constructor. Other targets go to checkFunctionInternal, which uses
 * checkCallParameters when a function item is found and canBeCalledWithArguments on the element's
 * type otherwise. checkCallParameters checks counts first, then searches argument-to-parameter
 * assignments with tryMakeInitialMatch and obtainNextMatchedParams, and reports per-argument type
 * errors only when no assignment fits.
 */
package com.intellij.lang.javascript.validation;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.ecmascript6.TypeScriptDelegatingMethodsUtil;
import com.intellij.lang.javascript.highlighting.JSFixFactory;
import com.intellij.lang.javascript.library.JSCorePredefinedLibrariesProvider;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFieldVariable;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterItem;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSpreadExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluator;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSGenericTypeEvaluationFunction;
import com.intellij.lang.javascript.psi.types.JSSpreadType;
import com.intellij.lang.javascript.psi.types.JSTupleType;
import com.intellij.lang.javascript.psi.types.JSTypeBaseImpl;
import com.intellij.lang.javascript.psi.types.JSTypeCastUtil;
import com.intellij.lang.javascript.psi.types.JSTypeComparingContextService;
import com.intellij.lang.javascript.psi.util.JSClassUtils;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.Trinity;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.templateLanguages.OuterLanguageElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSFunctionSignatureChecker extends JSElementVisitor {

  /**
   * Shared type checker: every assignability check and argument-type report goes through it, and
   * DefaultReporter also registers its generic error through it.
   */
  protected final JSTypeChecker myTypeChecker;

  /**
   * Collects an error raised during generic type evaluation but does not report it at once;
   * checkCallParameters emits it at the end only if no argument type error was reported for the
   * same call.
   */
  protected class DefaultReporter implements JSGenericTypesEvaluator.GenericErrorReporter {
    @Nullable private final JSExpression myExpression;
    @Nullable public String myMessage = null;

    public DefaultReporter(@Nullable JSExpression expression) {
      myExpression = expression;
    }

    @Override
    public void error(@NotNull String parameter) {
      // Keeps only the first message, so later generic errors for the same call are dropped.
      if (myMessage != null) return;
      myMessage = parameter;
    }

    public void reportGenericErrorIfExist() {
      // Needs both a message and an expression, and fires only in TypeScript code; the stored
      // message is used as a bundle key.
      if (myMessage != null && myExpression != null && DialectDetector.isTypeScript(myExpression)) {
        myTypeChecker.registerProblem(myExpression, JSBundle.message(myMessage), ValidateTypesUtil.getHighlightTypeForTypeOrSignatureProblem(myExpression));
      }
    }
  }

  public JSFunctionSignatureChecker(@NotNull JSTypeChecker typeChecker) {
    myTypeChecker = typeChecker;
  }

  /**
   * Subclasses decide how a problem is shown; every count and mismatch report in this class passes
   * its quick fixes through here.
   */
  protected abstract void registerProblem(final JSCallExpression node, final String message, LocalQuickFix... quickFixes);

  public final void checkFunction(@NotNull final JSCallExpression node, @NotNull final PsiElement element) {
    if (JSClassUtils.canHaveClasses(element)) {
      // The call is treated as a constructor call only when the meaningful element is a class;
      // otherwise the original element is checked as a function.
      final PsiElement targetElement = JSStubBasedPsiTreeUtil.calculateMeaningfulElement(element);

      if (targetElement instanceof JSClass) {
        checkConstructorCall(node, (JSClass)targetElement);
        return;
      }
    }

    checkFunctionInternal(node, element, LocalQuickFix.EMPTY_ARRAY);
  }

  protected void checkFunctionInternal(@NotNull final JSCallExpression node,
                                       @NotNull final PsiElement element,
                                       LocalQuickFix[] quickFixes) {
    // Resolves the element to a function item, using the call node as context.
    final JSFunctionItem functionItem = JSPsiImplUtils.calculatePossibleFunction(element, node, false);
    if (functionItem != null) {
      final JSType returnType;
      // If the target is a getter whose return type is callable, the call invokes the returned
      // value, so the getter's own parameters are not checked. Parameters are checked when it is
      // not a getter, has no return type, or returns something that cannot be called.
      if (!functionItem.isGetProperty() || (returnType = functionItem.getReturnType()) == null ||
          !isCallableType(node instanceof JSNewExpression, returnType, node)
        ) {
        checkCallParameters(node, functionItem, quickFixes);
      }
    }
    else {
      JSType jsType = JSTypeUtils.getTypeOfElement(element);

      // For a field variable named directly in the call, its type is narrowed by any type guard
      // that applies at that reference before the call is checked.
      if (element instanceof JSFieldVariable) {
        final JSExpression methodExpression = node.getMethodExpression();
        if (methodExpression instanceof JSReferenceExpression) {
          jsType = JSTypeEvaluator
            .getTypeFromTypeGuard(element, (JSReferenceExpression)methodExpression, jsType, element);
        }
      }
      canBeCalledWithArguments(jsType, node, quickFixes);
    }
  }

  protected void checkConstructorCall(@NotNull JSCallExpression node, @NotNull final JSClass target) {
    // Only `new C(...)` and `super(...)` calls are checked; other calls to a class are ignored
    // here.
    if (node instanceof JSNewExpression || node.getMethodExpression() instanceof JSSuperExpression) {
      final ResolveResult[] results = JSClassUtils.resolveES6Constructor(target, node.getMethodExpression());
      final PsiElement resolveResultElement = JSResolveResult.resolveAny(results);
      LocalQuickFix createConstructorFix = JSFixFactory.getInstance().createConstructorFix(node, target);

      if (resolveResultElement instanceof JSFunction) {
        // When the resolved constructor belongs to a class other than target, for example an
        // inherited one, a create-constructor fix is offered; a constructor declared in target
        // itself gets no fix.
        LocalQuickFix[] quickFixes = JSResolveUtil.getClassOfContext(resolveResultElement) != target ?
          new LocalQuickFix[]{createConstructorFix} :
          LocalQuickFix.EMPTY_ARRAY ;
        checkFunctionInternal(node, resolveResultElement, quickFixes);
      }
      else {
        // No constructor function resolved means an implicit constructor with no parameters, so
        // any argument is reported with an expected count of 0.
        if (node.getArguments().length > 0) {
          registerProblem(
            node,
            JSBundle.message("javascript.invalid.number.of.parameters",
                             0),
            createConstructorFix
          );
        }
      }
    }
  }

  /**
   * Compares only the argument count; the message shows the caller's text n rather than count, so
   * a caller can pass something like "2 or 3".
   */
  public void reportProblemIfNotExpectedCountOfParameters(final JSCallExpression node, final int count, String n) {
    if (node.getArguments().length != count) {
      registerProblem(
        node,
        JSBundle.message("javascript.invalid.number.of.parameters", n)
      );
    }
  }

  /**
   * Overridable hook deciding whether a getter's return type can be called, with construct
   * signatures used when inNewExpression is true.
   */
  protected boolean isCallableType(boolean inNewExpression, @NotNull JSType type, PsiElement context){
    return JSTypeUtils.hasFunctionType(type, inNewExpression, context);
  }

  protected void canBeCalledWithArguments(@Nullable JSType type, @NotNull final JSCallExpression node, @NotNull LocalQuickFix[] quickFixes) {
    type = JSTypeUtils.getValuableType(type);
    if (type == null) return;

    // Non-TypeScript types are checked as a single signature without overload selection.
    if (!type.isTypeScript()) {
      canBeCalledWithArgumentsSingle(type, node, quickFixes);
      return;
    }
    // Collects the callable signatures of the type, using construct signatures for a `new`
    // expression.
    List<JSType> candidates = JSTypeUtils.getFunctionType(type, node instanceof JSNewExpression, node).collect(Collectors.toList());

    if (candidates.isEmpty()) {
      // An uncallable type is reported only when the call itself is in TypeScript code.
      if    (DialectDetector.isTypeScript(node)) {
        registerProblem(node, JSBundle.message("javascript.argument.types.mismatch"));
      }
      return;
    }

    // Overloads are narrowed for this call; exactly one survivor is checked argument by argument.
    if (candidates.size() > 1) {
      candidates = JSTypeUtils.chooseOverloadFunctionTypes(candidates, node);
    }
    if (candidates.size() == 1) {
      canBeCalledWithArgumentsSingle(candidates.get(0), node, quickFixes);
      return;
    }
    // With several or zero survivors, the call is reported only when the type is not always
    // assignable.
    if (!JSTypeCastUtil.isAlwaysAssignableType(type, node)) {
      registerProblem(node, JSBundle.message("javascript.argument.types.mismatch"));
    }
  }

  /**
   * Walks the arguments in order against the parameters of a JSFunctionTypeImpl; any other type is
   * silently accepted.
   */
  protected final void canBeCalledWithArgumentsSingle(@Nullable JSType type, @NotNull final JSCallExpression node, @NotNull LocalQuickFix[] quickFixes) {
    type = JSTypeUtils.getValuableType(type);
    if (!(type instanceof JSFunctionTypeImpl)) return;

    final JSExpression[] arguments = node.getArguments();
    final List<JSParameterTypeDecorator> parameters = ((JSFunctionTypeImpl)type).getParameters();
    final Iterator<JSParameterTypeDecorator> myIterator = parameters.iterator();
    JSType restType = null;

    ProcessingContext context = JSTypeComparingContextService.getProcessingContextWithCache(node);
    // Marks the shared comparison context as a call environment before any argument is compared.
    context.put(JSTypeBaseImpl.CALL_ENV_KEY, true);
    // Counts how many arguments a tuple-typed rest parameter has absorbed, indexing into the
    // tuple.
    int restShift = 0;
   for (JSExpression argument : arguments) {
      JSParameterTypeDecorator nextDecorator = null;

      JSType next;
      // Once a rest parameter is reached, every further argument takes the rest type and the
      // parameter iterator stops advancing.
      if (restType != null) next = restType;
      else {
        // More arguments than parameters with no rest parameter: reported with the declared
        // parameter count, and checking stops.
        if (!myIterator.hasNext()) {
          registerProblem(
            node,
            JSBundle.message("javascript.invalid.number.of.parameters",
                             parameters.size()),
            quickFixes
          );
          break;
        }
        nextDecorator = myIterator.next();
        next = nextDecorator.getTypeWithOptional();
      }
      // The argument that first meets the rest parameter is compared against getTypeWithOptional,
      // while later arguments use restType from getType.
      if (nextDecorator != null && nextDecorator.isRest()) {
        restType = nextDecorator.getType();
      }

      // A tuple rest type gives each argument the next tuple element. Example: two parameters with
      // rest [x, y] and max length 2 give "from 1 up to 3" (2 + 2 - 1). A max length of 0 gives
      // maxCount 1, which equals size - 1, so the text is just "1".
      if (restType instanceof JSTupleType) {
        if (!((JSTupleType)restType).hasTypeByIndex(restShift)) {
          int size = parameters.size();
          String fromTo = "from " + (size - 1);
          int tupleMax = ((JSTupleType)restType).getMaxLength();
          if (tupleMax != Integer.MAX_VALUE) {
            final int maxCount = size + tupleMax - 1;

            if (maxCount == size - 1) {
              fromTo = String.valueOf(maxCount);
            }
            else {
              fromTo += " up to " + maxCount;
            }
          }
          registerProblem(node, JSBundle.message("javascript.invalid.number.of.parameters", fromTo), quickFixes);
          break;
        }
        else {
          next = ((JSTupleType)restType).getTypeByIndex(restShift);
          restShift++;
        }
      }

      // Each argument is checked and reported on its own; a failure does not stop the loop.
      myTypeChecker
        .checkExpressionIsAssignableToTypeAndReportError(argument, next, null, "javascript.argument.type.mismatch", null, context, false);
    }


    // Only the single next unconsumed parameter is inspected: a required one means too few
    // arguments, while an optional or rest one ends the check.
    if (myIterator.hasNext()) {
      final JSParameterTypeDecorator nextDecorator = myIterator.next();
      if (!nextDecorator.isOptional() && !nextDecorator.isRest()) {
        registerProblem(
          node,
          JSBundle.message("javascript.invalid.number.of.parameters",
                           parameters.size()),
          quickFixes
        );
      }
    }
  }

  protected void checkCallParameters(@NotNull final JSCallExpression node, @Nullable final PsiElement element, LocalQuickFix[] quickFixes) {
    // Resolves the element again, this time with the method expression as context; nothing is
    // checked if no function item results.
    final JSFunctionItem function = element != null ? JSPsiImplUtils.calculatePossibleFunction(element, node.getMethodExpression(), false) : null;

    if (function == null) return;
    final JSParameterItem[] parameters = function.getParameters();
    final JSArgumentList argumentList = node.getArgumentList();
    //noinspection ConstantConditions
    if (PsiTreeUtil.getChildrenOfType(argumentList, OuterLanguageElement.class) != null) return;
    final JSExpression[] expressions = argumentList != null ? argumentList.getArguments() : JSExpression.EMPTY_ARRAY;
    // The reporter goes into the generic evaluation context, so inference errors are collected
    // here and emitted only at the end.
    DefaultReporter reporter = createReporter(node);
    final JSGenericTypeEvaluationFunction genericEvaluationFunction = JSGenericTypesEvaluator
      .getEvaluator(node).
        getEvaluationFunction(node.getMethodExpression(), function, new JSGenericTypesEvaluator.GenericEvaluationContext(reporter));

    // The count check is skipped for functions that use `arguments`, and for implicit elements
    // with no parameters and no return type.
    if (
        !function.isReferencesArguments() &&
         !(
             function instanceof JSImplicitElement &&
             parameters.length == 0 &&
             function.getReturnType() == null
         )) {
      // Yields the minimum count, the maximum count and whether any number of extra arguments is
      // allowed.
      final Trinity<Integer, Integer, Boolean> minMaxParameters = ValidateTypesUtil.getMinMaxParameters(parameters);

      if (expressions.length < minMaxParameters.first || expressions.length > minMaxParameters.second) {
        // Builds the expected-count text: min 1 and max 3 give "1..3", min 2 and max 2 give "2",
        // and an open-ended signature with min 1 gives "1 or more".
        final String s = minMaxParameters.third ? (minMaxParameters.first + " or more") : minMaxParameters.first + "" + (!minMaxParameters.first.equals(minMaxParameters.second) ? ".." + minMaxParameters.second :"");
        if (function instanceof JSFunction) {
          // Only real function declarations get fixes: change signature, plus a delegation-update
          // fix for each delegation candidate that yields a method to take parameters from.
          List<LocalQuickFix> fixes = ContainerUtil.newArrayListWithCapacity(2);
          fixes.add(JSFixFactory.getInstance().changeSignatureFix((JSFunction)function, argumentList));
          TypeScriptDelegatingMethodsUtil.processDelegationCandidates(node, (methodExpression, container, elem, candidateElemParamsList, candidateElemParams) -> {
            Ref<Boolean> invertedOrder = Ref.create(false);
            final JSFunction from = TypeScriptDelegatingMethodsUtil.getMethodToTakeParametersFrom(
              methodExpression, container, elem, candidateElemParamsList, candidateElemParams, invertedOrder, true);

            if (from != null) {
              fixes.add(JSFixFactory.getInstance().changeSignatureWithDelegationUpdateFix(
                container,
                from,
                node));
            }
          }, true);

          // Caller-supplied fixes come first, followed by the signature fixes.
          quickFixes = ArrayUtil.mergeArrayAndCollection(quickFixes, fixes, LocalQuickFix[]::new);
        }

        // a single "window" argument to a two-parameter function is not reported
        if (expressions.length == 1 && "window".equalsIgnoreCase(expressions[0].getText()) && parameters.length == 2) {
          return;
        }

        // A spread argument may supply the missing arguments, so too few is not reported when one
        // is present; too many still is.
        if (argumentList != null && argumentList.hasSpreadElement() && expressions.length < minMaxParameters.first) return;

        registerProblem(
          node,
          JSBundle.message("javascript.invalid.number.of.parameters",
                           s),
          quickFixes
        );
        return;
      }
    }

    // Entry i holds the index of the parameter assigned to argument i.
    final int[] initialMatchedParams = new int[expressions.length];
    // The initial match fails only when the counts cannot fit. The loop consumes one argument per
    // required typed parameter and reports the first such parameter left without one. Example: (a:
    // number, b: string) with one argument stops at i = 1 and reports b. Untyped required
    // parameters are not counted.
    if (!tryMakeInitialMatch(initialMatchedParams, 0, 0, parameters)) {
      // report missed argument
      int i, arg = 0;
      for (i = 0; i < parameters.length; i++) {
        if (!parameters[i].isOptional() && parameters[i].getType() != null) {
          if (arg >= expressions.length) break;
          arg++;
        }
      }

      if (i < parameters.length) {
        registerProblem(node, JSBundle.message("javascript.missed.argument.for.parameter", parameters[i].getName()), quickFixes);
      }
      return;
    }

    // The copy is advanced by the search, while initialMatchedParams keeps the first assignment
    // for error reporting.
    final int[] matchedParams = new int[initialMatchedParams.length];
    System.arraycopy(initialMatchedParams, 0, matchedParams, 0, matchedParams.length);

    boolean first = true;
    boolean matchFound;
    ProcessingContext context = JSTypeComparingContextService.getProcessingContextWithCache(node);
    context.put(JSTypeBaseImpl.CALL_ENV_KEY, true);

    do {
      if (first) {
        final int[] _matchedParams = new int[matchedParams.length];
        System.arraycopy(matchedParams, 0, _matchedParams, 0, matchedParams.length);
        // Probes on a throwaway copy whether any other assignment exists. If none exists, or the
        // function comes from a predefined core library file, no search is made and errors are
        // reported against the initial assignment.
        if (!obtainNextMatchedParams(_matchedParams, parameters) || useOnlyFirstMatch(function)) {
          matchFound = false;
          break;
        }
        first = false;
      }

      matchFound = true;
      // Under the current assignment every argument must be assignable; the first failure moves
      // the search on to the next assignment.
      for (int argIndex = 0; argIndex < expressions.length; argIndex++) {
        final JSParameterItem p = parameters[matchedParams[argIndex]];

        final JSType parameterType = p.getTypeWithOptional();
        final JSType modifiedType = modifyParameterTypeFromCall(parameterType, p, genericEvaluationFunction, node, p.isRest(), argIndex, parameters.length);

        if (!JSResolveUtil.isAssignableJSType(
              modifiedType,
              JSResolveUtil.getExpressionJSType(expressions[argIndex]),
              context
            )
          ) {
          matchFound = false;
          break;
        }
      }
    }
    while (!matchFound && obtainNextMatchedParams(matchedParams, parameters));

    // Some assignment accepted every argument, so nothing is reported, not even a collected
    // generic error.
    if (matchFound) return;

    final DialectOptionHolder dialect = DialectDetector.dialectOfElement(node);
    // paramIndex normally advances with argIndex, but validateSpread can move it ahead by the
    // number of tuple elements a spread supplied.
    int paramIndex = -1;

    boolean errorReported = false;

    // report bad arguments
    for (int argIndex = 0; argIndex < expressions.length; argIndex++) {
      paramIndex++;
      // Stops once paramIndex passes the number of arguments, which happens after a spread has
      // moved it forward.
      if (paramIndex >= initialMatchedParams.length) break;

      JSParameterItem curParameter = parameters[initialMatchedParams[paramIndex]];
      JSExpression expression = expressions[argIndex];

      if (curParameter.isRest()) {
        // In ECMAScript 4 code, arguments bound to a rest parameter are not type-checked.
        if (dialect == DialectOptionHolder.ECMA_4) break;
        JSType type = curParameter.getTypeWithOptional();
        // A spread into a rest parameter is checked element by element; its errors do not set
        // errorReported.
        if (expression instanceof JSSpreadExpression) {
          paramIndex = validateSpread(
            node,
            curParameter,
            parameters,
            context,
            paramIndex,
            (JSSpreadExpression)expression,
            type,
            genericEvaluationFunction
          );
        }
        else {
          final JSType modified = modifyParameterTypeFromCall(type, curParameter, genericEvaluationFunction, node, true, argIndex, parameters.length);
          errorReported |= !myTypeChecker
            .checkExpressionIsAssignableToTypeAndReportError(expression, modified, null, "javascript.argument.type.mismatch",
                                                             null, context, false);
        }
      }
      else {
        errorReported |= !checkCallArgumentType(curParameter, expression, node, context, genericEvaluationFunction);
      }
    }
    // Generic inference errors are shown only when no plain argument mismatch was reported in the
    // loop above.
    if (!errorReported) reporter.reportGenericErrorIfExist();
  }

  /**
   * Checks the element types of a spread argument against the rest parameter and returns
   * paramIndex advanced past the tuple elements it checked.
   */
  private int validateSpread(@NotNull final JSCallExpression node, @NotNull final JSParameterItem parameterItem,
                             @NotNull final JSParameterItem[] parameters, @NotNull final ProcessingContext context,
                             int paramIndex, @NotNull final JSSpreadExpression expression, final JSType type,
                             final JSGenericTypeEvaluationFunction genericEvaluationFunction) {
    JSType expressionType = JSResolveUtil.getExpressionJSType(expression.getExpression());
    if (expressionType instanceof JSTupleType) {
      JSTupleType tupleType = (JSTupleType)expressionType;
      // A fixed-length tuple is checked per element, advancing paramIndex once per element: a
      // length-2 tuple starting at index 3 returns 5.
      if (tupleType.getMaxLength() != Integer.MAX_VALUE) {
        for (int i = 0; i < tupleType.getMaxLength(); i++) {
          myTypeChecker.checkExpressionIsAssignableToTypeAndReportError(expression, modifyParameterTypeFromCall(type, parameterItem, genericEvaluationFunction, node, true, paramIndex, parameters.length), null, "javascript.argument.type.mismatch", null, context, tupleType.getTypeByIndex(i));
          paramIndex++;
        }
      } else {
        // An open tuple must end in a spread type: its leading elements are checked one by one,
        // then the spread's component type once.
        final List<JSType> types = tupleType.getTypes();
        final JSType item = ContainerUtil.getLastItem(types);
        assert item instanceof JSSpreadType;

        for (int i = 0; i < types.size() - 1; i++) {
          myTypeChecker.checkExpressionIsAssignableToTypeAndReportError(expression, modifyParameterTypeFromCall(type, parameterItem, genericEvaluationFunction, node, true, paramIndex, parameters.length), null, "javascript.argument.type.mismatch", null, context, tupleType.getTypeByIndex(i));
          paramIndex++;
        }
        myTypeChecker.checkExpressionIsAssignableToTypeAndReportError(expression, modifyParameterTypeFromCall(type, parameterItem, genericEvaluationFunction, node, true, paramIndex, parameters.length), null, "javascript.argument.type.mismatch", null, context, ((JSSpreadType)item).getComponentType());
      }
    } else if (expressionType != null) {
      // For a non-tuple type, such as an array, the indexable component type is checked once and
      // paramIndex is left unchanged.
      myTypeChecker.checkExpressionIsAssignableToTypeAndReportError(expression, modifyParameterTypeFromCall(type, parameterItem, genericEvaluationFunction, node, true, paramIndex, parameters.length), null, "javascript.argument.type.mismatch", null, context, JSTypeUtils.getIndexableComponentType(expressionType));
    }
    return paramIndex;
  }

  /**
   * True when the function is declared in one of the predefined core library files; such calls are
   * checked against the initial assignment only.
   */
  private static boolean useOnlyFirstMatch(@NotNull JSFunctionItem function) {
    final PsiFile file = function.getContainingFile();
    final VirtualFile virtualFile = file != null ? file.getViewProvider().getVirtualFile() : null;
    return virtualFile != null && JSCorePredefinedLibrariesProvider.getAllJSPredefinedLibraryFiles().contains(virtualFile);
  }

  /**
   * Advances to the next assignment like an odometer. Going back from the last argument, it finds
   * one bound to an optional or rest parameter that is not the last, moves it one parameter
   * forward and rematches all later arguments. Example: (a?, b?) with one argument starts at [0];
   * the next call yields [1], and a third returns false.
   */
  protected boolean obtainNextMatchedParams(final int[] matchedParams, final JSParameterItem[] parameters) {
    for (int argIndexToShift = matchedParams.length - 1; argIndexToShift >= 0; argIndexToShift--) {
      if (matchedParams[argIndexToShift] < parameters.length - 1) {
        final int oldParamIndex = matchedParams[argIndexToShift];
        if (parameters[oldParamIndex].isOptional() || parameters[oldParamIndex].getTypeDecorator().isRest()) {
          final int newParamIndex = oldParamIndex + 1;
          // If the new parameter is a rest parameter, later arguments may stay on it; otherwise
          // they start after it.
          int paramOffset = newParamIndex < parameters.length && parameters[newParamIndex].getTypeDecorator().isRest()
                            ? newParamIndex
                            : newParamIndex + 1;

          // tryMakeInitialMatch writes nothing when it returns false, so a failed attempt leaves
          // the array as it was and the search moves to an earlier argument.
          if (tryMakeInitialMatch(matchedParams, argIndexToShift + 1, paramOffset, parameters)) {
            matchedParams[argIndexToShift]++;

            return true;
          }
        }
      }
    }

    return false;
  }

  /**
   * Greedily binds the arguments from matchedParamsOffset to parameters from paramsOffset, in
   * order, and returns false without writing when they cannot fit.
   */
  private static boolean tryMakeInitialMatch(final int[] matchedParams,
                                             int matchedParamsOffset,
                                             int paramsOffset,
                                             final JSParameterItem[] parameters) {
    if (matchedParamsOffset > matchedParams.length) return false;
    if (paramsOffset > parameters.length) return false;

    final int argumentsToMatch = matchedParams.length - matchedParamsOffset;
    int required = 0;
    boolean hasRest = false;

    for (int i = paramsOffset; i < parameters.length; i++) {
      if (parameters[i].getTypeDecorator().isRest()) hasRest = true;
      else if (!parameters[i].isOptional()) required++;
    }

    // Fits when the remaining arguments cover the required parameters and, without a rest
    // parameter, do not outnumber the remaining parameters. Example: (a, b?) with three arguments
    // has required 1 but 3 > 2, so it fails.
    boolean fits = required <= argumentsToMatch && (hasRest || argumentsToMatch <= (parameters.length - paramsOffset));

    if (!fits) return false;

    for (int i = matchedParamsOffset; i < matchedParams.length; i++) {
      // Once the remaining arguments only equal the remaining required count, optional and rest
      // parameters are skipped so each argument lands on a required one.
      if (required == matchedParams.length - i) {
        while (parameters[paramsOffset].getTypeDecorator().isRest() || parameters[paramsOffset].isOptional()) paramsOffset++;
      }

      matchedParams[i] = paramsOffset;
      // A rest parameter does not advance paramsOffset, so every later argument maps to it.
      if (!parameters[paramsOffset].getTypeDecorator().isRest()) {
        if (!parameters[paramsOffset].isOptional()) required--;
        paramsOffset++;
      }
    }
    return true;
  }

  /**
   * A non-null input type always gives a non-null result, as the contract states.
   */
  @Contract("!null, _, _, _, _, _, _ -> !null")
  @Nullable
  protected final JSType modifyParameterTypeFromCall(@Nullable final JSType type,
                                               final JSParameterItem parameterItem,
                                               @NotNull final JSGenericTypeEvaluationFunction genericEvaluationFunction,
                                               @NotNull final JSCallExpression callExpression,
                                               final boolean isRest,
                                               final int argIndex,
                                               final int signatureParameterCount) {
    final JSType toProcess = genericEvaluationFunction.evaluate(type);
    // Only for a rest parameter whose given type still equals its declared type, and which
    // evaluates to a tuple, is the argument narrowed to its tuple element.
    if (isRest && toProcess instanceof JSTupleType && type != null && type.isEquivalentTo(parameterItem.getDeclaredType(), null)) {
      return verifyAndModifyByTuple((JSTupleType)toProcess, callExpression, argIndex, signatureParameterCount);
    }
    return toProcess;
  }

  @Nullable
  private JSType verifyAndModifyByTuple(@NotNull final JSTupleType type,
                                        @NotNull final JSCallExpression callExpression,
                                        final int argIndex,
                                        final int signatureParameterCount) {
    // restPosition is the number of parameters before the rest parameter, and tupleElement is the
    // argument's index within the rest.
    final int restPosition = signatureParameterCount - 1;
    final int tupleElement = argIndex - restPosition;

    // Example: three parameters and argIndex 4 give restPosition 2 and tupleElement 2, which is
    // returned if the tuple has that index.
    if (type.hasTypeByIndex(tupleElement)) return type.getTypeByIndex(tupleElement);

    final int maxLength = type.getMaxLength();
    String fromUpTo;
    if (maxLength != Integer.MAX_VALUE) {
      // For a tuple of max length 1 with three parameters this reads "from 2 up to 3"; an
      // unbounded tuple reads "2 or more".
      fromUpTo = "from " + restPosition + " up to " + (signatureParameterCount + maxLength - 1);
    }
    else {
      fromUpTo = restPosition + " or more";
    }
    registerProblem(callExpression, JSBundle.message("javascript.invalid.number.of.parameters", fromUpTo));

    // After reporting, the whole tuple type is returned so the caller still has a type to compare.
    return type;
  }

  /**
   * Overridable factory, so subclasses can supply their own reporter for generic errors.
   */
  protected DefaultReporter createReporter(@Nullable final JSExpression expression) {
    return new DefaultReporter(expression);
  }

  protected boolean checkCallArgumentType(@NotNull final JSParameterItem p,
                                          @Nullable final JSExpression expression,
                                          @NotNull final JSCallExpression node,
                                          @NotNull final ProcessingContext processingContext,
                                          @NotNull final JSGenericTypeEvaluationFunction function) {

    // Evaluates generics in the parameter type and passes the parameter when it is a JSParameter;
    // the return value is false when a mismatch was reported, which the caller accumulates in
    // errorReported.
    return myTypeChecker
      .checkExpressionIsAssignableToTypeAndReportError(expression, function.evaluate(p.getTypeWithOptional()), null,
                                                       "javascript.argument.type.mismatch", p instanceof JSParameter ? (JSParameter)p : null,
                                                       processingContext, false);
  }

  @SuppressWarnings({"unused"})
  protected boolean processMethodExpressionResolveResult(final JSCallExpression callExpression,
                                                         final JSReferenceExpression methodExpression,
                                                         final PsiElement resolveResult,
                                                         final JSType type){
    // Returns true regardless of its arguments; subclasses may override it.
    return true;
  }
}
