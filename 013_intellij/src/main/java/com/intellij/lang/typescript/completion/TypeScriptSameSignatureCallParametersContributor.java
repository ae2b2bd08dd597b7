/*
 * Offers whole argument lists as completions when the caret is the only argument of a call: for
 * each enclosing function, it checks whether that function's own parameters can be passed straight
 * through to an overload of the called function or constructor. resolveCandidates finds the
 * signatures the call may target, getSameSignatureCallItems pairs them with every enclosing
 * function's parameter list, and getMethodToTakeParametersFrom decides whether the parameters
 * match by position or only by name. createParametersLookupElement turns each match into a
 * comma-joined lookup string. The shared insert handler then removes leftover text up to the
 * closing parenthesis.
 */
package com.intellij.lang.typescript.completion;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.lang.javascript.completion.JSCompletionUtil;
import com.intellij.lang.javascript.completion.JSLookupPriority;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSParameterItem;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.ui.LayeredIcon;
import com.intellij.util.PlatformIcons;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.text.CharArrayUtil;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Suggests passing the parameters of an enclosing function as the whole argument list
 * of a call whose candidate signature matches them.
 */
public class TypeScriptSameSignatureCallParametersContributor {

  /**
   * Shared insert handler for every parameter-list lookup; it holds no state, so one instance
   * serves all items.
   */
  @NotNull
  public static final InsertHandler<LookupElement> PARAM_LIST_INSERT_HANDLER = new InsertHandler<LookupElement>() {
    @Override
    public void handleInsert(final InsertionContext context, final LookupElement item) {
      int originalTailOffset = context.getTailOffset();
      // Finds the first ')' at or after the inserted text, so whatever the user had typed before
      // the parenthesis is removed and the closing parenthesis stays.
      int shiftedTailOffset = CharArrayUtil.shiftForwardUntil(context.getDocument().getImmutableCharSequence(), originalTailOffset, ")");
      context.getDocument().deleteString(originalTailOffset, shiftedTailOffset);
    }
  };

  /**
   * Returns the signatures a call may target, or null when they cannot be determined; overload
   * implementations are filtered out so only declared overload signatures are offered.
   */
  @Nullable
  private static ResolveResult[] resolveCandidates(@NotNull JSCallExpression callExpression, @NotNull JSExpression methodExpression) {
    // A `new` call resolves to a class rather than a function, so its candidates must come from
    // the class constructor.
    final boolean isNewCall = callExpression instanceof JSNewExpression;
    if (methodExpression instanceof JSReferenceExpression) {
      JSReferenceExpression reference = (JSReferenceExpression)methodExpression;
      // multiResolve(true) can return several results; all of them are kept for plain calls, and
      // invalid ones are skipped later by the caller.
      ResolveResult[] candidates = reference.multiResolve(true);
      if (isNewCall) {
        // A `new` call is handled only when it resolves to exactly one valid class with a
        // TypeScript constructor; ambiguity or a non-class target gives null.
        if (candidates.length != 1) return null;
        if (!candidates[0].isValidResult()) return null;
        PsiElement classElement = candidates[0].getElement();
        if (!(classElement instanceof JSClass)) return null;
        JSFunction constructor = ((JSClass)classElement).getConstructor();
        if (!(constructor instanceof TypeScriptFunction)) return null;

        return TypeScriptPsiUtil.getAllOverloadSignatures(((TypeScriptFunction)constructor))
          .stream().filter(s -> s instanceof TypeScriptFunction && !((TypeScriptFunction)s).isOverloadImplementation())
          .map(c -> new JSResolveResult(c))
          .toArray(ResolveResult[]::new);
      }
      // Candidates of a non-new call are returned unfiltered and may include non-function
      // elements.
      return candidates;
    }
    else if (methodExpression instanceof JSSuperExpression) {
      // For a `super(...)` call, the reference resolves directly to the parent constructor, whose
      // overloads become the candidates.
      PsiReference reference = methodExpression.getReference();
      if (reference == null) return null;
      PsiElement parentElement = reference.resolve();
      if (!(parentElement instanceof TypeScriptFunction)) return null;
      return TypeScriptPsiUtil.getAllOverloadSignatures(((TypeScriptFunction)parentElement))
        .stream().filter(s -> s instanceof TypeScriptFunction && !((TypeScriptFunction)s).isOverloadImplementation())
        .map(c -> new JSResolveResult(c))
        .toArray(ResolveResult[]::new);
    }
    return null;
  }

  /**
   * Returns null rather than an empty list when nothing matches, so callers can merge results with
   * null checks.
   */
  @Nullable
  public static List<LookupElement> getSameSignatureCallItems(@NotNull JSReferenceExpression location) {
    PsiElement parent = location.getParent();
    if (!(parent instanceof JSArgumentList)) return null;

    JSExpression[] arguments = ((JSArgumentList)parent).getArguments();
    // Applies only when the reference being completed is the sole argument, as in `foo(x<caret>)`;
    // with any other argument present, no whole-list suggestion fits.
    if (arguments.length != 1 || arguments[0] != location) return null;

    PsiElement call = parent.getParent();
    if (!(call instanceof JSCallExpression)) return null;

    JSExpression methodExpression = ((JSCallExpression)call).getMethodExpression();
    ResolveResult[] candidates = resolveCandidates(((JSCallExpression)call), methodExpression);
    if (candidates == null || candidates.length == 0) return null;
    List<LookupElement> matches = ContainerUtil.newArrayList();
    // Walks outward through every enclosing function, so an inner function's parameters are
    // offered before those of the functions around it.
    for (JSFunction container = PsiTreeUtil.getParentOfType(call, JSFunction.class);
         container != null; container = PsiTreeUtil.getParentOfType(container, JSFunction.class)) {
      JSParameterList parameterList = container.getParameterList();
      if (parameterList == null) continue;
      for (ResolveResult candidate : candidates) {
        if (!candidate.isValidResult()) continue;
        PsiElement candidateElement = candidate.getElement();
        if (candidateElement instanceof JSFunction) {
          JSFunction candidateFunction = (JSFunction)candidateElement;
          JSParameterList candidateFunctionParameterList = candidateFunction.getParameterList();

          // Single-parameter lists are skipped on both sides, so a match always yields at least
          // two names.
          if (candidateFunctionParameterList != null &&
              parameterList.getParameters().length > 1 &&
              candidateFunctionParameterList.getParameters().length > 1) {
            // Set by getMethodToTakeParametersFrom when the match is by name and not by position;
            // it then selects the candidate's parameter order for the lookup string.
            Ref<Boolean> invertedOrder = Ref.create(false);
            JSFunction from =
              getMethodToTakeParametersFrom(methodExpression, container, candidateFunction, parameterList, candidateFunctionParameterList,
                                                invertedOrder);
            if (from != null) {
              matches.add(createParametersLookupElement(parameterList.getParameters(), from.getParameters(), invertedOrder.get()));
            }
          }
        }
      }
    }
    return matches.size() == 0 ? null : matches;
  }

  @NotNull
  private static LookupElement createParametersLookupElement(@NotNull final JSParameterItem[] parameters,
                                                             @NotNull JSParameterItem[] fromParameters,
                                                             boolean inverted) {
    // For a positional match, the container's names are joined in order; for a name match, the
    // candidate's names are joined so the arguments follow the callee's order, e.g. "a, b".
    String lookupString = StringUtil.join(inverted ? fromParameters : parameters, parameter -> parameter.getName(), ", ");
    int w = PlatformIcons.PARAMETER_ICON.getIconWidth();
    LayeredIcon icon = new LayeredIcon(2);
    // Layer 0 is shifted right by two fifths of the icon width (6 px for a 16 px icon) and layer 1
    // is drawn unshifted, so two parameter icons appear overlapped.
    icon.setIcon(PlatformIcons.PARAMETER_ICON, 0, 2 * w / 5, 0);
    icon.setIcon(PlatformIcons.PARAMETER_ICON, 1);

    LookupElementBuilder element = LookupElementBuilder.create(lookupString).withIcon(icon);
    element = element.withInsertHandler(PARAM_LIST_INSERT_HANDLER);
    LookupElement prioritizedElement =
      JSCompletionUtil.withJSLookupPriority(element, JSLookupPriority.LOCAL_SCOPE_MAX_PRIORITY_EXOTIC);
    return prioritizedElement;
  }

  /**
   * Returns the candidate whose parameters the container can supply, or null. An inverted result
   * means the names match but their order differs.
   */
  @Nullable
  private static JSFunction getMethodToTakeParametersFrom(@NotNull JSExpression methodExpression,
                                                          @NotNull JSFunction container,
                                                          @NotNull JSFunction candidateFunction,
                                                          @NotNull JSParameterList parameterList,
                                                          @NotNull JSParameterList candidateFunctionParameterList,
                                                          @NotNull Ref<Boolean> invertedOrder) {
    // A call qualified by `super`, such as `super.foo(...)`, is accepted without any comparison,
    // and the container's own names are used in order.
    if (methodExpression instanceof JSReferenceExpression &&
        ((JSReferenceExpression)methodExpression).getQualifier() instanceof JSSuperExpression) {
      return candidateFunction;
    }
    Map<String, JSType> requiredNames = ContainerUtil.newHashMap();
    JSParameterListElement[] parameters = parameterList.getParameters();
    JSParameterListElement[] callParams = candidateFunctionParameterList.getParameters();
    // The container must have at least as many parameters as the candidate; extra container
    // parameters are only tolerated in the name-based pass.
    if (callParams.length > parameters.length) return null;
    // Inside a constructor, a positional match also requires equal names, not just equivalent
    // types.
    boolean checkNames = container.isConstructor();
    boolean sameTypes = true;
    for (int i = 0; i < callParams.length; i++) {
      JSParameterListElement callParam = callParams[i];
      JSParameterListElement parameter = parameters[i];
      // Generics are evaluated against the call site and the candidate, so a type parameter of the
      // candidate compares as its instantiated type.
      JSType callParamType = TypeScriptGenericTypesEvaluator.getInstance().evaluateGenerics(callParam.getType(), methodExpression,
                                                                                            candidateFunction);
      requiredNames.put(callParam.getName(), callParamType);
      JSType parameterType = TypeScriptGenericTypesEvaluator.getInstance().evaluateGenerics(parameter.getType(), methodExpression, candidateFunction);
      // A position fails when only one side has a type, or when the types are not equivalent; two
      // untyped parameters count as matching.
      if (checkNames && !Comparing.equal(parameter.getName(), callParam.getName()) ||
          (callParamType == null && parameterType != null) ||
          (parameterType == null && callParamType != null) ||
          (callParamType != null && !callParamType.isEquivalentTo(parameterType, null, true))) {
        sameTypes = false;
      }
    }
    // A positional match is accepted only when the lengths are equal too; a shorter candidate
    // falls through to the name check.
    if (sameTypes && callParams.length == parameters.length) {
      return candidateFunction;
    }

    // The flag is set before the name check, so it is also set when null is returned; the caller
    // ignores it in that case.
    invertedOrder.set(true);
    for (JSParameterListElement parameter : parameters) {
      JSType type = requiredNames.remove(parameter.getName());
      // Container parameter types are evaluated in the container's own context, unlike the
      // positional pass above.
      JSType parameterType = TypeScriptGenericTypesEvaluator.getInstance().evaluateGenerics(parameter.getType(), methodExpression, container);
      if (type != null && !type.isEquivalentTo(parameterType, null, true)) {
        return null;
      }
    }
    // Succeeds only if every candidate parameter name was found among the container's parameters.
    // For example, container (b: string, a: number) against candidate (a: number, b: string) fails
    // by position but empties the map here.
    return requiredNames.isEmpty() ? candidateFunction : null;
  }
}
