/*
 * Implements an editor intention that turns a JavaScript or TypeScript function's plain parameter
 * list into one object parameter named by PARAMETERS_VARIABLE, and rewrites the body and the call
 * sites to match. isAvailable offers it only for a non-empty list of plain parameters on a
 * function that is not a shorthand arrow. invoke first collects call sites outside any write
 * action, under a cancellable progress dialog, and only then opens a single write command. Inside
 * that command it edits the body, then the signature, then each call, in that order. The body step
 * reads names and default values from the parameter elements that the signature step then deletes.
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
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.util.JSClassUtils;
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
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSConvertParametersToObjectIntention extends JavaScriptIntention {

  private static final Logger LOGGER = Logger.getInstance(JSConvertParametersToObjectIntention.class);

  /**
   * Name of the new object parameter, which is also the object the generated body declarations
   * read from, so the two always agree.
   */
  private static final String PARAMETERS_VARIABLE = "parameters";

  @NotNull
  @Override
  public String getFamilyName() {
    return JSBundle.message("js.convert.parameters.to.object.intention.name");
  }

  @NotNull
  @Override
  public String getText() {
    return JSBundle.message("js.convert.parameters.to.object.intention.name");
  }

  /**
   * Returns false because invoke runs a modal usage search first and then opens its own write
   * command.
   */
  @Override
  public boolean startInWriteAction() {
    return false;
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    if (!super.isAvailable(project, editor, element)) return false;

    JSParameterList parameterList = getFunctionParameterList(element);
    JSParameterListElement[] parameters = parameterList != null ? parameterList.getParameters() : JSParameterListElement.EMPTY_ARRAY;
    JSFunction function = PsiTreeUtil.getParentOfType(parameterList, JSFunction.class);

    // Shorthand arrow functions are excluded because the body step casts the single body to a
    // block statement, and an expression body cannot hold the new declarations.
    return !ArrayUtil.isEmpty(parameters) &&
           ContainerUtil.and(parameters, parameter -> isSimpleParameter(parameter)) &&
           function != null &&
           !JSPsiImplUtils.isShorthandArrowFunction(function);
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    JSParameterList parameterList = getFunctionParameterList(element);
    JSFunction function = PsiTreeUtil.getParentOfType(parameterList, JSFunction.class);
    if (parameterList == null || function == null) return;

    // For a function expression such as `const f = function(a) {}`, the element to search for is
    // the one it initializes. A declaration is searched for directly. If no initialized element is
    // found, only immediately invoked calls are rewritten.
    JSNamedElement funcRef = function instanceof JSFunctionExpression ? JSPsiImplUtils.getInitializedElement((JSFunctionExpression) function)
                                                                      : function;
    JSParameter[] parameters = parameterList.getParameterVariables();

    if (parameters.length == 0) return;

    final List<JSCallExpression> callExpressions = ContainerUtil.newArrayList();
    // A false result means the user cancelled the progress dialog, and nothing has been changed
    // yet.
    if (!fillFunctionUsagesWithProgress(element, function, funcRef, callExpressions)) return;

    WriteCommandAction.runWriteCommandAction(project, () -> {
      // If the function's file cannot be made writable, the command exits before any edit, so the
      // body, signature and calls never go out of step.
      if (!FileModificationService.getInstance().preparePsiElementsForWrite(function)) return;

      addVariablesInitializationToFunctionBody(element, parameters, function);
      replaceParametersInFunctionSignature(parameterList, parameters);
      replaceArgumentsInCalls(parameters, callExpressions);
    });
  }

  @Nullable
  private static JSParameterList getFunctionParameterList(@NotNull PsiElement element) {
    // With the caret in `cb: (x: number) => void`, the nearest list belongs to the type signature.
    // The loop keeps climbing until it reaches the list of the real enclosing function.
    JSParameterList parameterList = PsiTreeUtil.getParentOfType(element, JSParameterList.class);
    JSFunction function = PsiTreeUtil.getParentOfType(parameterList, JSFunction.class);
    // climb out of type signatures nested inside a parameter list
    while (TypeScriptPsiUtil.isTypeSignature(function)) {
      parameterList = PsiTreeUtil.getParentOfType(function, JSParameterList.class);
      function = PsiTreeUtil.getParentOfType(parameterList, JSFunction.class);
    }
    return parameterList;
  }

  /**
   * Wraps the first min(arguments, parameters) arguments of each collected call in one object
   * literal. Extra arguments stay after it, so `f(1, 2, 3)` with parameters a and b becomes `f({a
   * : 1, b : 2}, 3)`.
   */
  private static void replaceArgumentsInCalls(@NotNull JSParameter[] parameters, @NotNull List<JSCallExpression> callExpressions) {
    for (JSCallExpression call : callExpressions) {
      JSArgumentList argumentList = call.getArgumentList();
      if (argumentList == null || !FileModificationService.getInstance().preparePsiElementsForWrite(argumentList)) continue;

      JSExpression[] arguments = argumentList.getArguments();
      // A call with fewer arguments than parameters only names the supplied ones: `f(1)` becomes
      // `f({a : 1})`.
      int argToReplaceCount = Math.min(arguments.length, parameters.length);

      String newArgument = wrapArgumentsWithObjectLiteral(parameters, arguments, argToReplaceCount);
      ASTNode newArgumentNode = JSChangeUtil.createExpressionWithContext(newArgument, call);

      // Returning here leaves every later call in the list unchanged.
      if (newArgumentNode == null) {
        LOGGER.error("Failed to create expression: " + newArgument);
        return;
      }
      if (argToReplaceCount > 0) {
        // removeRange drops nodes from the first argument up to, but not including, the last one
        // being replaced. In `f(1, 2, 3)` that removes `1, `, and the replace below then swaps `2`
        // for the literal.
        if (argToReplaceCount > 1) {
          //noinspection ConstantConditions
          argumentList.getNode().removeRange(arguments[0].getNode(), arguments[argToReplaceCount - 1].getNode());
        }
        //noinspection ConstantConditions
        arguments[argToReplaceCount - 1].replace(newArgumentNode.getPsi());
      }
      else {
        // A call with no arguments, such as `f()`, gets the empty literal inserted after the
        // opening parenthesis and becomes `f({})`.
        ASTNode leftPar = argumentList.getNode().findChildByType(JSTokenTypes.LPAR);
        if (leftPar != null) {
          argumentList.addAfter(newArgumentNode.getPsi(), leftPar.getPsi());
        }
      }
    }
  }

  /**
   * Uses the same removeRange trick as the calls: it deletes from the first parameter up to the
   * last, then replaces the last with a parameter parsed from a template function in the list's
   * context. This keeps the parentheses and any surrounding text intact.
   */
  private static void replaceParametersInFunctionSignature(@NotNull JSParameterList parameterList, @NotNull JSParameter[] parameters) {
    String typeString = getNewParameterType(parameterList, parameters);
    JSParameter firstParam = parameters[0];
    JSParameter lastParam = parameters[parameters.length - 1];

    if (parameters.length > 1) {
      //noinspection ConstantConditions
      parameterList.getNode().removeRange(firstParam.getNode(), lastParam.getNode());
    }

    // For TypeScript `a: number, b?: string` the template is `function f(parameters: { a:number,
    // b?:string }) {}`. In other dialects it is `function f(parameters) {}`.
    String templateFunctionText = "function f(" + PARAMETERS_VARIABLE + typeString + ") {}";
    ASTNode templateNode = JSChangeUtil.createStatementFromTextWithContext(templateFunctionText, parameterList);

    assert templateNode != null;
    JSFunction templateFunction = (JSFunction)templateNode.getPsi();
    JSParameterList list = templateFunction.getParameterList();
    assert list != null;
    //noinspection ConstantConditions
    lastParam.replace(list.getParameters()[0]);
  }

  /**
   * Only TypeScript gets an inline object type. Each member keeps its optional mark, and a
   * parameter without a known type falls back to the any type string.
   */
  @NotNull
  private static String getNewParameterType(@NotNull JSParameterList parameterList, @NotNull JSParameter[] parameters) {
    DialectOptionHolder holder = DialectDetector.dialectOfElement(parameterList);
    if (holder != null && holder.isTypeScript) {
      String newCompositeParameterType = StringUtil.join(parameters, parameter -> {
        JSType type = parameter.getType();
        String name = parameter.getName();
        return name + (parameter.isOptional() ? "?" : "") + ":" + (type != null
                                                                   ? type.getTypeText(JSType.TypeTextFormat.CODE)
                                                                   : JSClassUtils.getAnyTypeString(parameterList, true));
      }, ", ");
      String typeAnnotation = StringUtil.isEmpty(newCompositeParameterType) ? "" : ": { " + newCompositeParameterType + " }";
      return typeAnnotation;
    }
    return "";
  }

  /**
   * Collects the call expressions to rewrite into callExpressions and returns false only when the
   * progress search is cancelled. A function used directly as a callee, plain or wrapped in
   * parentheses as in `(function(a) {})(1)`, is added without searching.
   */
  private static boolean fillFunctionUsagesWithProgress(@NotNull PsiElement invocationElement,
                                                        @NotNull JSFunction function,
                                                        final @Nullable JSNamedElement funcRef,
                                                        @NotNull final List<JSCallExpression> callExpressions) {
    PsiElement funcParent = function.getParent();
    if (funcParent instanceof JSCallExpression) {
      callExpressions.add((JSCallExpression)funcParent);
    }
    if (funcParent instanceof JSParenthesizedExpression) {
      PsiElement funcGrandParent = funcParent.getParent();
      if (funcGrandParent instanceof JSCallExpression) {
        callExpressions.add((JSCallExpression)funcGrandParent);
      }
    }

    if (funcRef != null) {
      // The search runs under a cancellable modal progress and inside a read action, adding
      // results to the shared list. Only a reference whose direct parent is a call counts: `f(1)`
      // is kept, while `g(f)` is not, because the parent of `f` there is an argument list.
      return ProgressManager.getInstance().runProcessWithProgressSynchronously(() -> {
        ApplicationManager.getApplication().runReadAction(() -> {
          for (PsiReference reference : ReferencesSearch.search(funcRef).findAll()) {
            PsiElement referenceElement = reference.getElement();
            PsiElement parent = referenceElement.getParent();
            if (parent instanceof JSCallExpression) {
              callExpressions.add((JSCallExpression)parent);
            }
          }
        });
      }, "Find Usages", true, invocationElement.getProject());
    }
    return true;
  }

  /**
   * Rejects destructuring patterns and any other element that is not a JSParameter, as well as
   * rest parameters and TypeScript constructor field parameters. None of these can be moved into a
   * named property.
   */
  private static boolean isSimpleParameter(JSParameterListElement parameter) {
    JSParameter simpleParameter = ObjectUtils.tryCast(parameter, JSParameter.class);
    if (simpleParameter == null) return false;

    return !simpleParameter.isRest() && !TypeScriptPsiUtil.isFieldParameter(simpleParameter);
  }

  @NotNull
  private static String wrapArgumentsWithObjectLiteral(@NotNull JSParameter[] parameters,
                                                       @NotNull JSExpression[] arguments,
                                                       int argToReplaceCount) {
    // The capacity is only a size hint. With a count of zero the result is `{}`.
    StringBuilder builder = new StringBuilder(argToReplaceCount * 4);
    builder.append("{");
    // Pairs parameters and arguments by position: names a and b with arguments `1` and `x + 1`
    // give `{a : 1, b : x + 1}`.
    for (int i = 0; i < argToReplaceCount; i++) {
      builder.append(parameters[i].getName());
      builder.append(" : ");
      builder.append(arguments[i].getText());
      if (i < argToReplaceCount - 1) {
        builder.append(", ");
      }
    }
    builder.append("}");
    return builder.toString();
  }

  private static void addVariablesInitializationToFunctionBody(@NotNull PsiElement context, @NotNull JSParameter[] parameters,
                                                               @NotNull JSFunction function) {
    JSSourceElement[] bodies = function.getBody();
    // Functions without exactly one body get no declarations, though the signature and calls are
    // still rewritten.
    if (bodies.length != 1) return;
    JSBlockStatement body = (JSBlockStatement)bodies[0];

    //noinspection ConstantConditions
    PsiElement anchor = body.getFirstChild();
    // The declaration keyword comes from the context dialect, and the semicolon follows the file's
    // code style.
    String variablePrefix = JSChangeUtil.getVariablePrefix(context);
    String semicolon = JSCodeStyleSettings.getSemicolon(function.getContainingFile());

    // With two or more parameters, a single destructuring declaration is emitted, such as `let {
    // a, b=2 } = parameters;`. A lone parameter without a default value uses a plain property read.
    if (DialectDetector.hasFeature(context, JSLanguageFeature.DESTRUCTURING_ASSIGNMENT) &&
        (parameters.length > 1 || parameters[0].getInitializer() != null)) {
      // Default values move into the pattern: `(a, b = 2)` yields `{ a, b=2 } = parameters`.
      String joinedParameters = StringUtil.join(parameters, parameter -> {
        String parameterName = parameter.getName();
        return parameter.getInitializer() != null
               ? parameterName + "=" + parameter.getInitializer().getText()
               : parameterName;
      }, ", ");
      String variableText = variablePrefix + " { " + joinedParameters + " } = " + PARAMETERS_VARIABLE + semicolon;
      ASTNode decl = JSChangeUtil.createStatementFromTextWithContext(variableText, context);
      body.addAfter(decl.getPsi(), anchor);
    }
    else {
      // Without destructuring support, or with a lone parameter that has no default, each
      // parameter gets its own read such as `let a = parameters.a;`. Defaults are not carried over
      // in this branch.
      for (JSParameter parameter : parameters) {
        String parameterName = parameter.getName();
        String variableText = variablePrefix + " " + parameterName + " = " + PARAMETERS_VARIABLE + "." + parameterName + semicolon;
        ASTNode decl = JSChangeUtil.createStatementFromTextWithContext(variableText, context);
        if (decl == null) {
          LOGGER.error("Cannot parse statement " + variableText);
          return;
        }
        // Advancing the anchor to each inserted statement keeps the declarations in parameter
        // order.
        anchor = body.addAfter(decl.getPsi(), anchor);
      }
    }
  }
}
