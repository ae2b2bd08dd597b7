/*
 * Builds replacement JavaScript or ActionScript function nodes for refactorings. Each builder
 * parses a small text template with an empty parameter list and body, then grafts pieces of the
 * source function onto it: parameters, body, modifiers or attributes, and return type. The
 * template is parsed through JSChangeUtil, usually with the source function as context, and
 * copyContent moves the pieces in a fixed order. Arrow conversion uses a concise expression body
 * when the source block holds nothing but one return. AccessorsGenerator separately assembles the
 * text of a getter or setter body that reads or writes a property, which may be qualified.
 */
package com.intellij.lang.javascript.refactoring.util;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6Class;
import com.intellij.lang.ecmascript6.psi.ES6FunctionProperty;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.generation.JSGetterSetterGenerationMode;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSFunctionProperty;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.validation.fixes.JSAttributeListWrapper;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSFunctionsRefactoringUtil {
  private JSFunctionsRefactoringUtil() {
  }

  /**
   * Starts from an empty getter template and then replaces its body with a copy of the source
   * block, or with a return built from an arrow expression body. The source's parameters and
   * attributes are not carried over.
   */
  public static JSFunction createGetter(@NotNull Project project, @NotNull JSFunction sourceFunction, @NotNull String name, boolean isStatic) {
    JSFunction result = createAccessorInClassFromText(project, JSGetterSetterGenerationMode.Getter, name, isStatic, null, false);
    moveFunctionBody(sourceFunction, result);
    return result;
  }

  /**
   * Wraps the accessor in a throwaway class d{...} so the parser accepts get/set syntax, then
   * takes the first JSFunction child of that class. Example: Setter, name "x", isStatic true,
   * innerText null, withParameter true gives "class d{static set x(value){}}". Any mode other than
   * Getter or Setter fails the assertion.
   */
  @NotNull
  public static JSFunction createAccessorInClassFromText(@NotNull Project project,
                                                         @NotNull JSGetterSetterGenerationMode generationMode,
                                                         @NotNull String name,
                                                         boolean isStatic,
                                                         @Nullable String innerText,
                                                         boolean withParameter) {
    assert JSGetterSetterGenerationMode.Getter.equals(generationMode) || JSGetterSetterGenerationMode.Setter.equals(generationMode);
    // Getters always get "()". A setter with withParameter false also gets "()", which
    // createSetter fills through moveParameters.
    String parameterText = JSGetterSetterGenerationMode.Setter.equals(generationMode) && withParameter? "value" : "";

    // innerText is placed directly after the closing parenthesis in place of "{}", so it must
    // supply its own braces.
    final String functionText = "class d{" + (isStatic ? "static " : "") +
                                (JSGetterSetterGenerationMode.Getter.equals(generationMode) ? "get " : "set ") +
                                name +
                                "(" + parameterText + ")" +
                                (innerText == null ? "{}" : innerText) +
                                "}";

    final ASTNode ast = JSChangeUtil.createExpressionFromText(project, functionText);
    assert ast != null;
    final ES6Class aClass = (ES6Class)ast.getPsi(ES6Class.class);
    final JSFunction function = PsiTreeUtil.getChildOfType(aClass, JSFunction.class);
    assert function != null;
    return function;
  }

  /**
   * The template has no parameter, so the source's parameters are moved in before the body is
   * replaced.
   */
  public static JSFunction createSetter(@NotNull Project project, @NotNull JSFunction sourceFunction, @NotNull String name, boolean isStatic) {
    JSFunction result = createAccessorInClassFromText(project, JSGetterSetterGenerationMode.Setter, name, isStatic, null, false);
    moveParameters(sourceFunction, result);
    moveFunctionBody(sourceFunction, result);
    return result;
  }

  @NotNull
  public static JSFunctionExpression createAnonymousFunctionExpression(@NotNull JSFunction function) {
    // An empty name yields the template "function (){}", which parses as an anonymous expression.
    return createFunctionExpression(function, "");
  }

  @NotNull
  public static ES6FunctionProperty createFunctionProperty(@NotNull JSFunctionExpression sourceFunction,  @NotNull String name) {
    // Parsed as an object literal whose only member is a method shorthand. Example: a
    // non-generator named "run" gives "{ run (){}}", and a generator gives "{* run (){}}".
    String text = String.format("{%s %s (){}}", sourceFunction.isGenerator() ? "*" : "", name);
    JSObjectLiteralExpression result = JSChangeUtil.createExpressionPsiWithContext(text, sourceFunction, JSObjectLiteralExpression.class);
    // The cast expects the literal's first property to be the method from the template; a null
    // parse fails the assertion.
    ES6FunctionProperty functionProperty = result != null? (ES6FunctionProperty)result.getFirstProperty() : null;
    assert functionProperty != null;
    copyContent(sourceFunction, functionProperty);
    return functionProperty;
  }

  @NotNull
  public static JSFunction createFunctionDeclaration(@NotNull JSFunctionExpression functionExpression, @NotNull String functionName) {
    // A "*" after the keyword keeps generator functions as generators, for example "function
    // *gen(){}".
    String text = "function " + (functionExpression.isGenerator() ? "*" : "") + functionName + "(){}";
    JSFunction result = JSChangeUtil.createStatementPsiFromTextWithContext(text, functionExpression, JSFunction.class);
    assert result != null;
    copyContent(functionExpression, result);
    return result;
  }

  @NotNull
  public static JSFunctionExpression createFunctionExpression(@NotNull JSFunction sourceFunction,
                                                              @NotNull String name) {
    String text = "function " + (sourceFunction.isGenerator() ? "*" : "") + name + "(){}";
    JSFunctionExpression result = JSChangeUtil.createExpressionPsiWithContext(text, sourceFunction, JSFunctionExpression.class);
    assert result != null;

    copyContent(sourceFunction, result);

    return result;
  }

  @NotNull
  public static JSFunction createClassMember(@NotNull JSFunction sourceFunction, @NotNull String name) {
    // ActionScript class members keep the function keyword, while other dialects use method
    // shorthand. Example: a generator named "go" in JavaScript gives "*go(){}", and in
    // ActionScript a plain member gives "function go(){}".
    String prefix = DialectDetector.isActionScript(sourceFunction)? "function " : "";
    String text = prefix + (sourceFunction.isGenerator() ? "*" : "") + name + "(){}";
    JSFunction result = JSChangeUtil.createClassMemberPsiFromTextWithContext(text, sourceFunction, JSFunction.class);
    assert result != null;

    copyContent(sourceFunction, result);

    return result;
  }

  /**
   * Shared by the create methods whose templates start with an empty list and body: parameters and
   * body are moved first, then attributes or async, then the return type.
   */
  private static void copyContent(@NotNull JSFunction functionExpression, @NotNull JSFunction function) {
    moveParameters(functionExpression, function);
    moveFunctionBody(functionExpression, function);

    moveFunctionModifiers(functionExpression, function);
    moveFunctionReturnType(functionExpression, function);
  }

  public static void moveParameters(@NotNull JSFunction source, @NotNull JSFunction target) {
    // A source with no parameters leaves the target's template list untouched.
    if (source.getParameters().length > 0) {
      JSParameterList sourceParameterList = source.getParameterList();
      assert sourceParameterList != null;
      assert target.getParameterList() != null;
      // A bare single parameter, as in "x => x", is copied on its own rather than as a whole list,
      // so the target keeps its own parenthesization. If the target list is also bare, its
      // contents are cleared and replaced. Otherwise the copy goes right after the list's first
      // child, which in a parenthesized list is the opening parenthesis.
      if (noBracesAroundSingleParameter(sourceParameterList) && sourceParameterList.getParameters_2().length == 1) {
        if (noBracesAroundSingleParameter(target.getParameterList())) {
          target.getParameterList().deleteChildRange(target.getParameterList().getFirstChild(), target.getParameterList().getLastChild());
          target.getParameterList().add(sourceParameterList.getParameters_2()[0].copy());
        }
        else {
          target.getParameterList().addAfter(sourceParameterList.getParameters_2()[0].copy(), target.getParameterList().getFirstChild());
        }
      }
      else {
        // Otherwise the whole list, including parentheses and any type annotations, replaces the
        // target's list.
        JSChangeUtil.replaceElement(target.getParameterList(), (JSElement)sourceParameterList.copy());
      }
    }
  }

  /**
   * True only when the list's first child node is its first parameter, meaning no opening
   * parenthesis precedes it. An empty list returns false, which also guards the index 0 access.
   */
  public static boolean noBracesAroundSingleParameter(JSParameterList sourceParameterList) {
    return sourceParameterList.getParameters_2().length > 0 &&
           sourceParameterList.getFirstChild() == sourceParameterList.getParameters_2()[0];
  }

  /**
   * A target without a block, such as an arrow with an expression body, is left unchanged.
   */
  public static void moveFunctionBody(@NotNull JSFunction source, @NotNull JSFunction target) {
    JSBlockStatement targetBlock = target.getBlock();
    if (targetBlock == null) return;
    moveFunctionBody(source, targetBlock);
  }

  /**
   * Returns the block that ends up in the tree: the inserted copy when the source has a block,
   * otherwise targetBlock itself. If the source has neither a block nor an arrow expression body,
   * nothing is changed.
   */
  public static JSBlockStatement moveFunctionBody(@NotNull JSFunction source, @NotNull JSBlockStatement targetBlock) {
    JSBlockStatement sourceBlock = source.getBlock();
    if (sourceBlock != null) {
      return (JSBlockStatement)JSChangeUtil.replaceStatement(targetBlock, (JSBlockStatement)sourceBlock.copy());
    }

    // An arrow expression body becomes a return statement, inserted after the block's first child,
    // which is its opening brace. Example: "x => (x + 1)" yields "return x + 1" followed by the
    // semicolon chosen by the source's code style.
    JSExpression body = JSPsiImplUtils.tryGetArrowFunctionReturnExpression(source);
    if (body != null) {
      body = JSUtils.unparenthesize(body);
      String returnText = "return " + body.getText() + JSCodeStyleSettings.getSemicolon(source);
      JSReturnStatement statement = JSChangeUtil.createStatementPsiFromTextWithContext(returnText, source, JSReturnStatement.class);
      assert statement != null;
      targetBlock.addAfter(statement, targetBlock.getFirstChild());
    }
    return targetBlock;
  }

  @NotNull
  public static JSFunctionExpression createArrowFunction(@NotNull JSFunction sourceFunction) {
    // A block holding a lone return becomes a concise body. Any other block is moved into an arrow
    // built with an empty "{}" body. A source with no block keeps that empty body.
    JSBlockStatement functionExpressionBody = sourceFunction.getBlock();
    String expressionBodyText = functionExpressionBody != null ? getExpressionBodyText(functionExpressionBody) : null;

    if (expressionBodyText != null) {
      return createArrowFunctionWithSameParameters(sourceFunction, expressionBodyText);
    }
    else {
      JSFunctionExpression arrowFunction = createArrowFunctionWithSameParameters(sourceFunction, "{}");
      JSBlockStatement arrowFunctionBody = arrowFunction.getBlock();
      if (arrowFunctionBody != null && functionExpressionBody != null) {
        JSChangeUtil.replaceStatement(arrowFunctionBody, functionExpressionBody);
      }
      return arrowFunction;
    }

  }

  @Nullable
  private static String getExpressionBodyText(@NotNull JSBlockStatement block) {
    // Comments count as children, so a comment beside the return keeps the block form and the
    // comment survives. Example: "{ return a; }" gives "a", while "{ // note\n return a; }" gives
    // null.
    List<PsiElement> children = PsiTreeUtil.getChildrenOfAnyType(block, JSSourceElement.class, PsiComment.class);
    if (children.size() == 1 && children.get(0) instanceof JSReturnStatement) {
      JSReturnStatement returnStatement = (JSReturnStatement)children.get(0);
      JSExpression expression = returnStatement.getExpression();
      // The expression text is wrapped when the helper requires parentheses. A bare "return;" that
      // the helper does not flag reaches neither branch, so null is returned and the block form is
      // kept.
      if (JSPsiImplUtils.parensAroundArrowFunctionBodyRequired(expression)) {
        return "(" + expression.getText() + ")";
      }
      else if (expression != null) {
        return expression.getText();
      }
    }
    return null;
  }

  @NotNull
  private static JSFunctionExpression createArrowFunctionWithSameParameters(@NotNull JSFunction sourceFunction, @NotNull String bodyText) {
    JSParameterList parameterList = sourceFunction.getParameterList();
    boolean shortParameterSyntax = parameterList != null && !JSPsiImplUtils.parensAroundArrowFunctionParametersRequired(parameterList, sourceFunction);
    String text = String.format("%s => %s", shortParameterSyntax ? parameterList.getParameters_2()[0].getText() : parameterList.getText(), bodyText);
    JSFunctionExpression arrowFunction = JSChangeUtil.createExpressionPsiWithContext(text, sourceFunction, JSFunctionExpression.class);
    assert arrowFunction != null;

    assert arrowFunction.getParameterList() != null;
    // Modifiers and the return type are applied before the parameter list is exchanged.
    moveFunctionModifiers(sourceFunction, arrowFunction);
    moveFunctionReturnType(sourceFunction, arrowFunction);

    if (!shortParameterSyntax) {
      JSChangeUtil.replaceElement(arrowFunction.getParameterList(), parameterList);
    }

    return arrowFunction;
  }

  /**
   * Only non-empty type text is applied, and JSRefactoringUtil sets it from that text rather than
   * from the element.
   */
  public static void moveFunctionReturnType(@NotNull JSFunction source, @NotNull JSFunction destination) {
    PsiElement returnTypeElement = source.getReturnTypeElement();
    String returnTypeText = returnTypeElement != null ? returnTypeElement.getText() : null;
    if (StringUtil.isNotEmpty(returnTypeText)) {
      JSRefactoringUtil.setFunctionReturnType(destination, returnTypeText);
    }
  }

  /**
   * There are three cases, chosen by node kinds. An expression or property target takes only
   * async. A declaration built from an expression takes the attributes of the element it was
   * assigned to, then async. Any other pair takes the source's whole attribute list.
   */
  public static void moveFunctionModifiers(@NotNull JSFunction source, @NotNull JSFunction target) {
    if (target instanceof JSFunctionExpression || target instanceof JSFunctionProperty) {
      // move modifier "async"
      copyAsyncModifier(source, target);
    }
    else if (source instanceof JSFunctionExpression) {
      // move attributes of the element the function expression is assigned to
      JSQualifiedNamedElement parent = ((JSFunctionExpression)source).getElementAssignedTo();
      if (parent instanceof JSAttributeListOwner) copyAllAttributes((JSAttributeListOwner)parent, target);

      // This runs after the assigned element's attributes are applied, so the expression's own
      // async state decides the final value.
      copyAsyncModifier(source, target);
    }
    else {
      // move all attributes by default
      copyAllAttributes(source, target);
    }
  }

  /**
   * - Replace target attribute list with attribute list of source
   */
  private static void copyAllAttributes(@NotNull JSAttributeListOwner source, @NotNull JSAttributeListOwner target) {
    new JSAttributeListWrapper(source).applyTo(target);
  }

  /**
   * Copy async attribute from source to target or remove async from target if it isn't set 
   */
  private static void copyAsyncModifier(@NotNull JSFunction source, @NotNull JSFunction target) {
    // The wrapper starts from the target's own attributes, so they are kept and only async is set
    // to match the source.
    JSAttributeListWrapper wrapper = new JSAttributeListWrapper(target);
    wrapper.overrideModifier(JSAttributeList.ModifierType.ASYNC,
                             JSPsiImplUtils.hasModifier(source, JSAttributeList.ModifierType.ASYNC));
    wrapper.applyTo(target);
  }

  /**
   * Applies the attributes of source to target; the async modifier is dropped unless target is a function.
   */
  public static void moveNonFunctionAttributes(@NotNull JSFunction source, @NotNull JSAttributeListOwner target) {
    // Built from the source, so the source's whole list is applied. For a target that is not a
    // function, such as a variable, async is switched off first.
    JSAttributeListWrapper wrapper = new JSAttributeListWrapper(source);
    if (!(target instanceof JSFunction)) wrapper.overrideModifier(JSAttributeList.ModifierType.ASYNC, false);
    wrapper.applyTo(target);
  }

  /**
   * Chainable builder for the text of an accessor body, a getter by default. The setter form
   * assigns the identifier value, which is the name createAccessorInClassFromText gives a setter
   * parameter.
   */
  public static class AccessorsGenerator {
    @NotNull private final PsiElement myBaseElement;
    @NotNull private final String myName;
    private boolean myIsGetter;

    /**
     * Null means unqualified; generate rewrites this into a prefix that ends in the member
     * separator.
     */
    private String myQualifier;
    private String myBeforeText;
    private String myAfterText;
    /**
     * Consulted for the "#" private separator and for definitions made through indexed access; it
     * may be left null.
     */
    private JSNamedElement myNamedElement;

    public AccessorsGenerator(@NotNull PsiElement baseElement, @NotNull String name) {
      myIsGetter = true;
      myBaseElement = baseElement;
      myName = name;
    }

    public String generate() {
      // Example: "this" becomes "this." or, for a private #-named element, "this.#". No qualifier
      // becomes an empty prefix.
      myQualifier = myQualifier != null? myQualifier + (JSUtils.isPrivateSharpItem(myNamedElement) ? ".#" : ".") : "";
      String semicolon = JSCodeStyleSettings.getSemicolon(myBaseElement.getContainingFile());
      // Example: a getter with qualifier "this", name "x" and semicolon ";" gives "{\nreturn
      // this.x;\n}", and the setter form gives "{\nthis.x=value;\n}". Before and after text is
      // inserted raw, so it must carry its own separators and newlines.
      StringBuilder sb = new StringBuilder("{\n");
      if (myBeforeText != null) sb.append(myBeforeText);
      if (myIsGetter) {
        sb.append("return ");
        qualifiedName(sb).append(semicolon);
      }
      else {
        qualifiedName(sb).append("=").append("value").append(semicolon);
      }
      if (myAfterText != null) sb.append(myAfterText);
      sb.append("\n}");
      return sb.toString();
    }

    @NotNull
    private StringBuilder qualifiedName(StringBuilder sb) {
      // Bracket access drops the prefix's last character before the name. Example: with prefix
      // "this.", an element defined through indexed access, or a name like "[k]", gives "this[k]".
      if (myNamedElement instanceof JSDefinitionExpression && ((JSDefinitionExpression)myNamedElement).getExpression() instanceof JSIndexedPropertyAccessExpression) {
        return sb.append(myQualifier, 0, myQualifier.length() - 1).append(myName);
      }
      else if (myQualifier.length() > 0) {
        if (myName.startsWith("[")) {
          return sb.append(myQualifier, 0, myQualifier.length() - 1).append(myName);
        }
        else if (myName.startsWith("\"") || myName.startsWith("'")) {
          // A quoted name is wrapped in brackets, so "'a b'" gives "this['a b']".
          return sb.append(myQualifier, 0, myQualifier.length() - 1).append("[").append(myName).append("]");
        }
      }

      // Otherwise this is plain concatenation, for example "this." plus "x", or the bare name when
      // there is no prefix.
      return sb.append(myQualifier).append(myName);
    }

    public AccessorsGenerator setter() {
      myIsGetter = false;
      return this;
    }

    public AccessorsGenerator getter() {
      myIsGetter = true;
      return this;
    }

    public AccessorsGenerator setQualifier(String qualifier) {
      myQualifier = qualifier;
      return this;
    }

    public AccessorsGenerator setBeforeText(String beforeText) {
      myBeforeText = beforeText;
      return this;
    }

    public AccessorsGenerator setAfterText(String afterText) {
      myAfterText = afterText;
      return this;
    }

    public AccessorsGenerator setNamedElement(JSNamedElement namedElement) {
      myNamedElement = namedElement;
      return this;
    }
  }
}
