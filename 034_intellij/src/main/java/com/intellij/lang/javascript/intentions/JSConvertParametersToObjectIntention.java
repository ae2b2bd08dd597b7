/*
 * An editor action that merges a JavaScript or TypeScript function's plain parameters into one
 * object parameter and rewrites the call sites it finds to pass an object literal. isAvailable
 * offers it only inside the parameter list of a named function or an in-place called function
 * expression whose parameters are all simple. invoke runs outside a write action: it collects call
 * sites under a cancellable progress search, reports other usages as conflicts, and only then
 * edits in one write command. The signature becomes a destructuring pattern where the dialect
 * supports it; otherwise it becomes a single object parameter plus local variable declarations
 * unpacking it.
 */
package com.intellij.lang.javascript.intentions;

import com.intellij.codeInsight.FileModificationService;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDestructuringParameter;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptThisType;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.util.JSClassUtils;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.BaseRefactoringProcessor;
import com.intellij.util.ArrayUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSConvertParametersToObjectIntention extends JavaScriptIntention {

  private static final Logger LOGGER = Logger.getInstance(JSConvertParametersToObjectIntention.class);
  /**
   * Shared name of the object parameter in the signature and of the receiver in the body
   * declarations that unpack it.
   */
  private static final String PARAMETERS_VARIABLE = "parameters";

  @Override
  @NotNull
  public String getFamilyName() {
    final String name = JSBundle.message("js.convert.parameters.to.object.intention.name");
    return name;
  }

  @Override
  @NotNull
  public String getText() {
    final String name = JSBundle.message("js.convert.parameters.to.object.intention.name");
    return name;
  }

  /**
   * False because invoke shows a synchronous progress search and a conflict dialog first, and
   * wraps its edits in its own write command.
   */
  @Override
  public boolean startInWriteAction() {
    return false;
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    if (!super.isAvailable(project, editor, element)) return false;
    final JSParameterList parameterList = getFunctionParameterList(element);
    final JSParameterListElement[] parameters = parameterList != null ? parameterList.getParameters() : JSParameterListElement.EMPTY_ARRAY;
    final JSFunction function = PsiTreeUtil.getParentOfType(parameterList, JSFunction.class);
    // Requires a name or an enclosing call, since otherwise usages cannot be found; an anonymous
    // callback is rejected. Every parameter must pass isSimpleParameter, and an empty list is
    // rejected.
    return function != null
           && (StringUtil.isNotEmpty(function.getName()) || getParentCall(function) != null)
           && !ArrayUtil.isEmpty(parameters)
           && ContainerUtil.and(parameters, (p) -> isSimpleParameter(p));
  }

  @Override
  public void invoke(@NotNull final Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    final JSParameterList parameterList = getFunctionParameterList(element);
    final JSFunction function = PsiTreeUtil.getParentOfType(parameterList, JSFunction.class);
    if (parameterList == null || function == null) {
      return;
    }
    final JSParameter[] parameters = parameterList.getParameters();
    if (parameters.length == 0) return;

    final List<JSCallExpression> callExpressions = ContainerUtil.newArrayList();
    final MultiMap<PsiElement, String> conflicts = new MultiMap<>();
    // Each early return happens before any edit: a read-only file, a cancelled search or a
    // declined conflict dialog leaves the code untouched.
    if (!FileModificationService.getInstance().preparePsiElementsForWrite(function)) return;
    if (!fillFunctionUsagesWithProgress(element, function, callExpressions, conflicts)) return;
    if (!BaseRefactoringProcessor.processConflicts(project, conflicts)) return;
    // Both texts are built here, before the write command, because
    // replaceParametersInFunctionSignature removes the original parameter nodes from the tree.
    final String newParameterType = getNewParameterType(parameterList, parameters);
    final String destructuringObjectText = getDestructuringObjectText(parameters);
    WriteCommandAction.runWriteCommandAction(project, () -> {
      // For example, function f(a, b = 1) becomes f({a, b=1}) with destructuring; otherwise it
      // becomes f(parameters), and var-style declarations of a and b are added to the body.
      if (DialectDetector.hasFeature(function, JSLanguageFeature.DESTRUCTURING_PARAMETERS)) {
        replaceParametersInFunctionSignature(parameterList, parameters, destructuringObjectText + newParameterType);
      }
      else {
        replaceParametersInFunctionSignature(parameterList, parameters, PARAMETERS_VARIABLE + newParameterType);
        addVariablesInitializationToFunctionBody(parameters, function);
      }
      // The saved parameters array pairs each parameter name with the argument at the same
      // position in each collected call.
      replaceArgumentsInCalls(parameters, callExpressions);
    });
  }

  @Nullable
  private static JSParameterList getFunctionParameterList(@NotNull PsiElement element) {
    JSParameterList parameterList = PsiTreeUtil.getParentOfType(element, JSParameterList.class);
    JSFunction function = PsiTreeUtil.getParentOfType(parameterList, JSFunction.class);
    // climb out of type signatures nested inside another function's parameters
    while (TypeScriptPsiUtil.isTypeSignature(function)) {
      parameterList = PsiTreeUtil.getParentOfType(function, JSParameterList.class);
      function = PsiTreeUtil.getParentOfType(parameterList, JSFunction.class);
    }
    return parameterList;
  }

  private static void replaceArgumentsInCalls(@NotNull JSParameter[] parameters,
                                              @NotNull List<JSCallExpression> callExpressions) {
    for (JSCallExpression call : callExpressions) {
      final JSArgumentList argumentList = call.getArgumentList();
      if (argumentList == null ||
          !FileModificationService.getInstance().preparePsiElementsForWrite(argumentList)) {
        continue;
      }
      final JSExpression[] arguments = argumentList.getArguments();
      // Extra arguments stay after the literal and missing ones are simply absent. With parameters
      // a, b, the call f(1, 2, 3) becomes f({a : 1, b : 2}, 3); f(1) becomes f({a : 1}).
      final int argToReplaceCount = Math.min(arguments.length, parameters.length);
      final String newArgument = wrapArgumentsWithObjectLiteral(parameters, arguments, argToReplaceCount);
      final ASTNode newArgumentNode = JSChangeUtil.createExpressionWithContext(newArgument, call);
      if (newArgumentNode == null) {
        LOGGER.error("Failed to create expression: " + newArgument);
        // Returning here skips every remaining call, not just this one.
        return;
      }
      if (argToReplaceCount > 0) {
        if (argToReplaceCount > 1) {
          // removeRange keeps its second node, so this deletes the first argument up to, but not
          // including, the last replaced argument, commas included; that last argument is then
          // swapped for the literal.
          argumentList.getNode().removeRange(arguments[0].getNode(), arguments[argToReplaceCount - 1].getNode());
        }
        arguments[argToReplaceCount - 1].replace(newArgumentNode.getPsi());
      } else {
        // With no arguments, as in f(), the literal is inserted right after the opening
        // parenthesis, giving f({}).
        final ASTNode leftPar = argumentList.getNode().findChildByType(JSTokenTypes.LPAR);
        if (leftPar != null) {
          argumentList.addAfter(newArgumentNode.getPsi(), leftPar.getPsi());
        }
      }
    }
  }

  private static void replaceParametersInFunctionSignature(@NotNull JSParameterList parameterList,
                                                           @NotNull JSParameter[] parameters,
                                                           @NotNull String replacement) {
    // Needs at least one parameter; invoke returns early on an empty list.
    final JSParameter firstParam = parameters[0];
    final JSParameter lastParam = parameters[parameters.length - 1];

    if (parameters.length > 1) {
      parameterList.getNode().removeRange(firstParam.getNode(), lastParam.getNode());
    }

    // The replacement text is parsed as a parameter in the context of the old list; its parent is
    // a fresh list, and that list's first parameter replaces the one original parameter left after
    // removeRange.
    JSParameterList list = (JSParameterList)JSChangeUtil.createParameter(replacement, parameterList).getParent();
    lastParam.replace(list.getParameters()[0]);
  }

  @NotNull
  private static String getNewParameterType(@NotNull JSParameterList parameterList,
                                            @NotNull JSParameter[] parameters) {
    final DialectOptionHolder holder = DialectDetector.dialectOfElement(parameterList);
    if (holder != null && holder.hasFeature(JSLanguageFeature.TYPES)) {
      // For a typed a: number and an untyped optional b, this builds "a:number, b?:" followed by
      // the dialect's any-type string. Dialects without type support get no annotation.
      final String newCompositeParameterType = StringUtil.join(
        parameters,
        parameter -> {
          final JSType type = parameter.getJSType();
          final String name = parameter.getName();
          return name + (parameter.isOptional() ? "?" : "") + ":" +
                 (type != null ? type.getTypeText(JSType.TypeTextFormat.CODE) : JSClassUtils.getAnyTypeString(parameterList, true));
        },
        ", "
      );
      // Wrapped as ": { ... }" so the caller can append it directly after the parameter name or
      // pattern.
      final String s = StringUtil.isEmpty(newCompositeParameterType) ? "" : ": { " + newCompositeParameterType + " }";
      return s;
    }
    return "";
  }

  private static String getDestructuringObjectText(@NotNull JSParameter[] parameters) {
    // Default values become destructuring defaults, so f(a, b = 1) yields "{a, b=1}"; type
    // annotations are added separately by getNewParameterType.
    return "{" + StringUtil.join(
      parameters,
      parameter -> {
        final String parameterName = parameter.getName();
        return parameter.getInitializer() != null ? parameterName + "=" + parameter.getInitializer().getText() : parameterName;
      },
      ", "
    ) + "}";
  }

  @Nullable
  private static JSCallExpression getParentCall(@NotNull JSFunction function) {
    // Only a function expression whose nearest non-parenthesis parent is a call counts, as in
    // (function (a) {})(1). That call is itself a call site to rewrite.
    if (function instanceof JSFunctionExpression) {
      final PsiElement parent = JSUtils.getParentSkipParentheses(function);
      if (parent instanceof JSCallExpression) return (JSCallExpression)parent;
    }
    return null;
  }

  private static boolean fillFunctionUsagesWithProgress(@NotNull PsiElement invocationElement,
                                                        @NotNull JSFunction function,
                                                        @NotNull List<JSCallExpression> callExpressions,
                                                        @NotNull MultiMap<PsiElement, String> conflicts) {
    // For a function expression assigned to a named element, as in var f = function (a) {},
    // references to f are searched as well as references to the function.
    final JSNamedElement funcRef = function instanceof JSFunctionExpression ? ((JSFunctionExpression)function).getElementAssignedTo() : null;
    final Processor<PsiReference> referenceProcessor = reference -> {
      final PsiElement referenceElement = reference.getElement();
      final PsiElement parent = JSUtils.getParentSkipParentheses(referenceElement);
      // Only a reference used directly as a callee can be rewritten. Any other use, such as
      // passing the function as a value, is recorded as a conflict and left unchanged.
      if (parent instanceof JSCallExpression) {
        callExpressions.add((JSCallExpression)parent);
      }
      else {
        conflicts.putValue(referenceElement, JSBundle.message("js.convert.parameters.to.object.non.call.usage.will.not.be.updated"));
      }
      // Returning true keeps the search going through all references.
      return true;
    };
    final JSCallExpression parentCall = getParentCall(function);
    if (parentCall != null) callExpressions.add(parentCall);
    // Returns false when the user cancels the progress dialog, which makes invoke stop. The search
    // runs off the UI thread, so it is wrapped in a read action.
    return ProgressManager.getInstance().runProcessWithProgressSynchronously(
      () -> {
        ApplicationManager.getApplication().runReadAction(() -> {
          ReferencesSearch.search(function, function.getUseScope()).forEach(referenceProcessor);
          if (funcRef != null) {
            ReferencesSearch.search(funcRef, funcRef.getUseScope()).forEach(referenceProcessor);
          }
        });
      },
      JSBundle.message("javascript.refactoring.searching.usages"),
      true,
      invocationElement.getProject()
    );

  }

  protected boolean isSimpleParameter(final JSParameterListElement p) {
    if (!isValidSimpleParameter(p)) return false;
    final PsiElement typeElement = p.getTypeElement();
    // Also rejects a parameter whose type annotation contains a TypeScript this type anywhere in
    // its subtree.
    return typeElement == null || SyntaxTraverser.psiTraverser(typeElement).filter(TypeScriptThisType.class).isEmpty();
  }

  protected boolean isValidSimpleParameter(final JSParameterListElement p) {
    final JSParameter simpleParameter = ObjectUtils.tryCast(p, JSParameter.class);
    // A destructuring pattern is a JSParameter too, but has no one name to move into the object.
    return simpleParameter != null && !(p instanceof JSDestructuringParameter) && !simpleParameter.isRest() &&
           !TypeScriptPsiUtil.isFieldParameter(simpleParameter);
  }

  @NotNull
  private static String wrapArgumentsWithObjectLiteral(@NotNull JSParameter[] parameters,
                                                       @NotNull JSExpression[] arguments,
                                                       int argToReplaceCount) {
    // The capacity is only a starting size; the builder grows as needed.
    final StringBuilder builder = new StringBuilder(argToReplaceCount * 4);
    builder.append("{");
    // Produces text such as "{a : 1, b : 2}"; with a count of zero it yields "{}".
    for (int i = 0; i < argToReplaceCount; i++) {
      builder.append(parameters[i].getName());
      builder.append(" : ");
      builder.append(arguments[i].getText());
      if (i < argToReplaceCount - 1) {
        builder.append(", ");
      }
    }
    builder.append("}");
    final String s = builder.toString();
    return s;
  }

  private static void addVariablesInitializationToFunctionBody(@NotNull JSParameter[] parameters, @NotNull JSFunction function) {
    final JSBlockStatement body = function.getBlock();
    if (body == null) return;
    // Each declaration is added after the previous one, starting from the block's first child, so
    // the declarations keep the parameters' order at the top of the body.
    PsiElement anchor = body.getFirstChild();
    final String variablePrefix = JSChangeUtil.getVariablePrefix(function);
    final String semicolon = JSCodeStyleSettings.getSemicolon(function);
    for (JSParameter parameter : parameters) {
      final String parameterName = parameter.getName();
      // For parameter a this is the dialect's variable keyword, then "a = parameters.a", then the
      // code-style semicolon.
      final String variableText = variablePrefix + " " + parameterName + " = " + PARAMETERS_VARIABLE + "." + parameterName + semicolon;
      final ASTNode decl = JSChangeUtil.createStatementFromTextWithContext(variableText, function);
      if (decl == null) {
        LOGGER.error("Cannot parse statement " + variableText);
        // Returning here leaves the declarations already added in place and skips the rest.
        return;
      }
      anchor = body.addAfter(decl.getPsi(), anchor);
    }
  }
}
