package com.intellij.lang.javascript.psi.impl;

import com.intellij.javascript.JSFunctionWithSubstitutor;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6ComputedName;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFieldVariable;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.ecma6.JSComputedPropertyNameOwner;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.tree.TreeUtil;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;

/**
 * Helpers shared by the JavaScript PSI implementations.
 */
public final class JSPsiImplUtils {
  /** Maps a function to itself seen through no substitution; usable with both function interfaces. */
  public interface FunctionWithSubstitutorMapper
    extends com.intellij.util.Function<JSFunctionItem, JSFunctionWithSubstitutor>,
            java.util.function.Function<JSFunctionItem, JSFunctionWithSubstitutor> {
    @Override
    default JSFunctionWithSubstitutor apply(JSFunctionItem item) {
      return fun(item);
    }
  }

  public static final FunctionWithSubstitutorMapper TO_FUNCTION_WITH_SUBSTITUTOR =
    item -> new JSFunctionWithSubstitutor(item, JSTypeSubstitutor.EMPTY);

  /** A function's name: any identifier name (a method may be named delete or from) but the words a function holds beside its name:
   *  function, get, set, the new of a construct signature and a return type written as void. */
  private static final TokenSet FUNCTION_NAME_TOKENS = TokenSet.andNot(JSKeywordSets.IDENTIFIER_NAMES, TokenSet.create(
    JSTokenTypes.FUNCTION_KEYWORD, JSTokenTypes.GET_KEYWORD, JSTokenTypes.SET_KEYWORD, JSTokenTypes.NEW_KEYWORD, JSTokenTypes.VOID_KEYWORD));
  private static final TokenSet ACCESSOR_KEYWORDS = TokenSet.create(JSTokenTypes.GET_KEYWORD, JSTokenTypes.SET_KEYWORD);
  private static final TokenSet PARAMETER_LISTS = TokenSet.create(JSElementTypes.PARAMETER_LIST, JSElementTypes.TYPE_PARAMETER_LIST);

  /** The nearest sibling before {@code element} that is code, skipping whitespace and comments; null when there is none. */
  /** Whether the function is a getter or a setter. */
  public static boolean isGetterOrSetter(@NotNull com.intellij.lang.javascript.psi.JSFunction function) {
    return function.isGetProperty() || function.isSetProperty();
  }

  public static @Nullable PsiElement findPrevCodeElement(@NotNull PsiElement element) {
    return PsiTreeUtil.skipWhitespacesAndCommentsBackward(element);
  }

  /** The nearest sibling before {@code element} that is not whitespace; null when there is none. */
  public static @Nullable PsiElement getPrevSiblingIgnoreWhitespace(@NotNull PsiElement element) {
    return PsiTreeUtil.skipWhitespacesBackward(element);
  }

  /** The nearest sibling after {@code element} that is code, skipping whitespace and comments; null when there is none. */
  public static @Nullable PsiElement findNextCodeElement(@NotNull PsiElement element) {
    return PsiTreeUtil.skipWhitespacesAndCommentsForward(element);
  }

  /** The nearest sibling after {@code element} that is not whitespace; null when there is none. */
  public static @Nullable PsiElement getNextSiblingIgnoreWhitespace(@NotNull PsiElement element) {
    return PsiTreeUtil.skipWhitespacesForward(element);
  }

  /** The next leaf after {@code element} that is code, skipping whitespace and comments; null when there is none. */
  public static @Nullable PsiElement findNextCodeLeaf(@NotNull PsiElement element) {
    PsiElement leaf = PsiTreeUtil.nextLeaf(element);
    while (leaf instanceof com.intellij.psi.PsiWhiteSpace || leaf instanceof com.intellij.psi.PsiComment) leaf = PsiTreeUtil.nextLeaf(leaf);
    return leaf;
  }

  private JSPsiImplUtils() {
  }

  public static boolean hasModifier(@NotNull JSAttributeListOwner owner, @NotNull JSAttributeList.ModifierType modifier) {
    JSAttributeList attributeList = owner.getAttributeList();
    return attributeList != null && attributeList.hasModifier(modifier);
  }

  /** The functions a call of the resolved element may invoke, each with the substitution it is seen through. */
  @NotNull
  public static Collection<JSFunctionWithSubstitutor> calculatePossibleFunctions(@Nullable PsiElement element,
                                                                                 @Nullable PsiElement methodExpression,
                                                                                 @Nullable Set<PsiElement> visited) {
    if (element instanceof JSFunctionItem) return Collections.singletonList(TO_FUNCTION_WITH_SUBSTITUTOR.fun((JSFunctionItem)element));
    if (element instanceof JSFieldVariable) {
      return TypeScriptPsiUtil.calculatePossibleFunctionForVariable((JSFieldVariable)element, methodExpression, visited);
    }
    return Collections.emptyList();
  }

  /** The scope a declaration lives in: its nearest enclosing function, file or module (execution scope), or null. */
  @Nullable
  public static com.intellij.lang.javascript.psi.JSElement getScopeNode(@NotNull PsiElement element) {
    return PsiTreeUtil.getParentOfType(element, com.intellij.lang.javascript.psi.JSExecutionScope.class);
  }

  @Nullable
  public static JSFunctionItem calculatePossibleFunction(@Nullable PsiElement element, @Nullable PsiElement methodExpression) {
    return calculatePossibleFunction(element, methodExpression, true);
  }

  @Nullable
  public static JSFunctionItem calculatePossibleFunction(@Nullable PsiElement element, @Nullable PsiElement methodExpression,
                                                         boolean includeRawSignatures) {
    if (element == null) return null;
    Collection<JSFunctionWithSubstitutor> functions =
      JSStubBasedPsiTreeUtil.calculatePossibleFunctions(element, methodExpression, includeRawSignatures);
    return functions.isEmpty() ? null : functions.iterator().next().myFunctionItem;
  }

  /** The arrow token of an arrow function, null for other functions. */
  @Nullable
  public static PsiElement isArrowFunction(@Nullable JSFunction function) {
    ASTNode node = function == null ? null : function.getNode();
    ASTNode arrow = node == null ? null : node.findChildByType(JSTokenTypes.EQGT);
    return arrow == null ? null : arrow.getPsi();
  }

  /** An arrow function whose body is an expression, not a block. */
  public static boolean isShorthandArrowFunction(@Nullable JSFunction function) {
    return isArrowFunction(function) != null && PsiTreeUtil.getChildOfType(function, JSBlockStatement.class) == null;
  }

  /** The body expression of a shorthand arrow function. */
  @Nullable
  public static JSExpression tryGetArrowFunctionReturnExpression(@Nullable JSFunction function) {
    if (!isShorthandArrowFunction(function)) return null;
    PsiElement arrow = isArrowFunction(function);
    return PsiTreeUtil.getNextSiblingOfType(arrow, JSExpression.class);
  }

  /** The expression a function returns when it is a shorthand arrow or has a single return statement. */
  @Nullable
  public static JSExpression getReturnedExpressionIfSingle(@NotNull JSFunction function) {
    JSExpression arrowBody = tryGetArrowFunctionReturnExpression(function);
    if (arrowBody != null) return arrowBody;
    JSReturnStatement single = null;
    for (JSReturnStatement statement : PsiTreeUtil.findChildrenOfType(function, JSReturnStatement.class)) {
      if (PsiTreeUtil.getParentOfType(statement, JSFunction.class) != function) continue;
      if (single != null) return null;
      single = statement;
    }
    return single == null ? null : single.getExpression();
  }

  /** The nearest function enclosing the element. */
  @Nullable
  public static JSFunction getScopeFunction(@Nullable PsiElement element) {
    return PsiTreeUtil.getParentOfType(element, JSFunction.class);
  }

  /** The nearest enclosing function that is not an arrow function (arrow functions share their parent's this and super). */
  @Nullable
  public static JSFunction getParentFunctionThroughLambdas(@Nullable PsiElement element) {
    JSFunction function = getScopeFunction(element);
    while (function != null && isArrowFunction(function) != null) function = getScopeFunction(function);
    return function;
  }

  /** The first parent that is no parenthesized expression. */
  @Nullable
  public static PsiElement getNonParenthesizeParent(@Nullable PsiElement element) {
    PsiElement parent = element == null ? null : element.getParent();
    while (parent instanceof JSParenthesizedExpression) parent = parent.getParent();
    return parent;
  }

  /** The value finally assigned in a chain of assignments {@code a = b = value} that the element is a target of. */
  @Nullable
  public static JSExpression getRightmostOperand(@Nullable PsiElement element) {
    PsiElement parent = element == null ? null : element.getParent();
    if (!(parent instanceof JSAssignmentExpression)) return null;
    JSExpression operand = lastExpressionChild(parent);
    while (operand instanceof JSAssignmentExpression) operand = lastExpressionChild(operand);
    return operand == element ? null : operand;
  }

  @Nullable
  private static JSExpression lastExpressionChild(@NotNull PsiElement element) {
    JSExpression last = null;
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof JSExpression) last = (JSExpression)child;
    }
    return last;
  }

  /** The namespace the element is declared in: the qualified name of its enclosing class or TypeScript module, if any. */
  @Nullable
  public static JSQualifiedName getNamespace(@NotNull JSQualifiedNamedElement element) {
    JSQualifiedNamedElement container = PsiTreeUtil.getContextOfType(element, JSClass.class, TypeScriptModule.class);
    String qualifiedName = container == null ? null : container.getQualifiedName();
    return qualifiedName == null ? null : JSQualifiedNameImpl.fromQualifiedName(qualifiedName);
  }

  /** The element's name after its namespace, dot-separated. */
  @Nullable
  public static String buildQualifiedNameFromNamespaceAndName(@NotNull JSQualifiedNamedElement element) {
    String name = element.getName();
    JSQualifiedName namespace = element.getNamespace();
    if (name == null || namespace == null || namespace.getQualifiedName().isEmpty()) return name;
    return namespace.getQualifiedName() + "." + name;
  }

  @Nullable
  public static String getQName(@NotNull JSQualifiedNamedElement element) {
    return element.getQualifiedName();
  }

  @NotNull
  public static PsiElement findTopLevelNavigatableElement(@NotNull PsiElement element) {
    return element;
  }

  /** A reference to a member of the global {@code Symbol}, such as {@code Symbol.iterator}. */
  public static boolean isSymbolRef(@Nullable PsiElement expression) {
    if (!(expression instanceof JSReferenceExpression)) return false;
    JSExpression qualifier = ((JSReferenceExpression)expression).getQualifier();
    return qualifier instanceof JSReferenceExpression && ((JSReferenceExpression)qualifier).getQualifier() == null &&
           "Symbol".equals(qualifier.getText());
  }

  public static boolean isGetProperty(@Nullable PsiElement element) {
    return element instanceof JSFunctionItem && ((JSFunctionItem)element).isGetProperty();
  }

  public static boolean isTheSameClass(@Nullable PsiElement typeSource, @Nullable JSQualifiedNamedElement jsClass) {
    if (typeSource == null || jsClass == null) return false;
    if (typeSource == jsClass) return true;
    return typeSource instanceof JSClass && Objects.equals(((JSClass<?>)typeSource).getQualifiedName(), jsClass.getQualifiedName());
  }

  public static boolean differentPackageName(@Nullable String package1, @Nullable String package2) {
    return !StringUtil.notNullize(package1).equals(StringUtil.notNullize(package2));
  }

  /**
   * The name token of a function declaration or expression node; in a method named 'get' or 'set' (the parameters follow the
   * word, where an accessor has its name), that word.
   */
  @Nullable
  public static ASTNode findNameIdentifierOfFunction(@NotNull ASTNode function) {
    ASTNode name = function.findChildByType(FUNCTION_NAME_TOKENS);
    ASTNode keyword = name == null ? function.findChildByType(ACCESSOR_KEYWORDS) : null;
    ASTNode next = keyword == null ? null : TreeUtil.skipElements(keyword.getTreeNext(), JSTokenTypes.COMMENTS_AND_WHITESPACES);
    return next != null && PARAMETER_LISTS.contains(next.getElementType()) ? keyword : name;
  }

  /**
   * Renames a declaration as a class or an interface is renamed: an identifier with the new name takes the place of its
   * name identifier (be that an identifier, a string or a number). Returns the element.
   */
  @NotNull
  public static PsiElement setName(@NotNull com.intellij.lang.javascript.psi.JSNamedElement element, @NotNull String name) {
    ASTNode identifier = element.findNameIdentifier();
    if (identifier != null && !name.equals(element.getName())) {
      identifier.getTreeParent().replaceChild(identifier, JSChangeUtil.createNameIdentifier(element.getProject(), name, element.getLanguage()));
    }
    return element;
  }

  /** The first statement inside the braces of the function's body. */
  @Nullable
  public static JSStatement findFirstFunctionStatement(@Nullable JSFunction function) {
    JSBlockStatement body = PsiTreeUtil.getChildOfType(function, JSBlockStatement.class);
    return PsiTreeUtil.getChildOfType(body, JSStatement.class);
  }

  /** The element's name; for an unnamed element with a computed name, that name's text, with or without its brackets. */
  @Nullable
  public static String getNameOrComputedPropertyName(@Nullable com.intellij.lang.javascript.psi.JSNamedElementBase element, boolean withBrackets) {
    if (element == null) return null;
    String name = element.getName();
    if (name != null || !(element instanceof JSComputedPropertyNameOwner)) return name;
    ES6ComputedName computed = ((JSComputedPropertyNameOwner)element).getComputedPropertyName();
    if (computed == null) return null;
    return withBrackets ? computed.getText() : getComputedPropertyNameWithoutBrackets((JSComputedPropertyNameOwner)element);
  }

  /** The function the element stands for: the element itself, or the function a variable or property is initialized with. */
  @Nullable
  public static JSFunction getPossibleFunction(@Nullable PsiElement element) {
    if (element instanceof JSFunction) return (JSFunction)element;
    PsiElement value = element instanceof com.intellij.lang.javascript.psi.JSVariable ? ((com.intellij.lang.javascript.psi.JSVariable)element).getInitializerOrStub()
                       : element instanceof com.intellij.lang.javascript.psi.JSProperty ? ((com.intellij.lang.javascript.psi.JSProperty)element).getValue() : null;
    return value instanceof JSFunction ? (JSFunction)value : null;
  }

  /** The function item the element stands for: the element itself when it is one, else as {@link #getPossibleFunction}. */
  @Nullable
  public static JSFunctionItem getPossibleFunctionItem(@Nullable PsiElement element) {
    return element instanceof JSFunctionItem ? (JSFunctionItem)element : getPossibleFunction(element);
  }

  /** The text of a computed name without its brackets ({@code [a.b]} gives {@code a.b}). */
  @Nullable
  public static String getComputedPropertyNameWithoutBrackets(@NotNull JSComputedPropertyNameOwner owner) {
    ES6ComputedName computed = owner.getComputedPropertyName();
    String text = computed == null ? null : computed.getText();
    if (text == null) return null;
    text = text.trim();
    if (text.startsWith("[")) text = text.substring(1);
    if (text.endsWith("]")) text = text.substring(0, text.length() - 1);
    return text.trim();
  }

  /** The property name a computed name stands for when its expression gives one. */
  @Nullable
  public static String getValidNameFromComputedName(@Nullable ES6ComputedName computedName) {
    return computedName == null ? null : computedName.getExpressionAsPropertyName();
  }

  /** The first string literal child of the element (an expression, or a string token as in a from clause), with its unquoted text. */
  @Nullable
  public static Pair<String, PsiElement> getChildStringLiteralWithText(@NotNull PsiElement element) {
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (!(child instanceof JSLiteralExpression) && !JSTokenTypes.STRING_LITERALS.contains(child.getNode().getElementType())) continue;
      String text = child.getText();
      if (text != null && text.length() >= 2 && "'\"`".indexOf(text.charAt(0)) >= 0 && text.charAt(text.length() - 1) == text.charAt(0)) {
        return Pair.create(text.substring(1, text.length() - 1), child);
      }
    }
    return null;
  }

  /** What an optional access is applied to: the qualifier of a?.b or a?.[i], the callee of f?.(). */
  public static @Nullable JSExpression getElvisQualifier(@NotNull com.intellij.lang.javascript.psi.JSElvisOwner owner) {
    if (owner instanceof JSReferenceExpression) return ((JSReferenceExpression)owner).getQualifier();
    if (owner instanceof com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression) {
      return ((com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression)owner).getQualifier();
    }
    if (owner instanceof com.intellij.lang.javascript.psi.JSCallExpression) {
      return ((com.intellij.lang.javascript.psi.JSCallExpression)owner).getMethodExpression();
    }
    return null;
  }

  /** Whether the access is written with ?. or stands in a chain after one: a?.b.c for the access of c. */
  public static boolean isElvisOrInOptChain(@NotNull com.intellij.lang.javascript.psi.JSElvisOwner owner) {
    PsiElement element = owner;
    while (element instanceof com.intellij.lang.javascript.psi.JSElvisOwner) {
      if (((com.intellij.lang.javascript.psi.JSElvisOwner)element).isElvis()) return true;
      element = getElvisQualifier((com.intellij.lang.javascript.psi.JSElvisOwner)element);
    }
    return false;
  }

  /** True for a directive of the prologue, such as "use strict": a statement that is a string literal alone. */
  public static boolean isCompilerDirectiveStatement(@Nullable PsiElement element) {
    return element instanceof com.intellij.lang.javascript.psi.JSExpressionStatement &&
           ((com.intellij.lang.javascript.psi.JSExpressionStatement)element).getExpression() instanceof JSLiteralExpression literal &&
           literal.isQuotedLiteral();
  }

  /** Whether the element is script embedded as one expression (an attribute value or an interpolation). */
  public static boolean isEmbeddedExpressionContent(@org.jetbrains.annotations.Nullable PsiElement element) {
    return element instanceof com.intellij.lang.javascript.psi.JSEmbeddedContent &&
           element.getNode().getElementType() == JSElementTypes.EMBEDDED_EXPRESSION;
  }

  /** Whether the element is script embedded as a type; no element type of the tree marks such content, so none is. */
  public static boolean isEmbeddedTypeContext(@Nullable PsiElement element) {
    return false;
  }

  /** The first of the comments that stand right before the element (only white space between), else the element. */
  public static @Nullable PsiElement findLeadingCommentOrSelf(@Nullable PsiElement element) {
    if (element == null) return null;
    PsiElement result = element;
    for (PsiElement prev = element.getPrevSibling(); prev != null; prev = prev.getPrevSibling()) {
      if (prev instanceof com.intellij.psi.PsiComment) result = prev;
      else if (!(prev instanceof com.intellij.psi.PsiWhiteSpace)) break;
    }
    return result;
  }

  /**
   * The innermost function, block, class or namespace around the element, where its name is declared; null for a name
   * declared at the top of its file.
   */
  public static @Nullable PsiElement getNameScope(@NotNull com.intellij.lang.javascript.psi.JSNamedElement element) {
    for (PsiElement parent = element.getParent(); parent != null && !(parent instanceof com.intellij.psi.PsiFile); parent = parent.getParent()) {
      if (parent instanceof JSFunction || parent instanceof JSBlockStatement || parent instanceof JSClass ||
          parent instanceof com.intellij.lang.javascript.psi.ecma6.TypeScriptModule) {
        return parent;
      }
    }
    return null;
  }

  /** Whether an arrow function body must stand in parentheses: an object literal would otherwise read as a block. */
  public static boolean parensAroundArrowFunctionBodyRequired(@Nullable JSExpression body) {
    return body instanceof com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
  }

  /**
   * Whether the parameters of an arrow function must stand in parentheses: all but one plain parameter
   * without destructuring, rest, default value, type, return type of the function or doc comment in the list.
   */
  public static boolean parensAroundArrowFunctionParametersRequired(@NotNull com.intellij.lang.javascript.psi.JSParameterList parameterList,
                                                                   @NotNull JSFunction function) {
    com.intellij.lang.javascript.psi.JSParameter[] parameters = parameterList.getParameters();
    if (parameters.length != 1) return true;
    com.intellij.lang.javascript.psi.JSParameter parameter = parameters[0];
    return parameter instanceof com.intellij.lang.javascript.psi.JSDestructuringParameter ||
           parameter.isRest() ||
           parameter.getInitializer() != null ||
           parameter.getTypeElement() != null ||
           function.getReturnTypeElement() != null ||
           com.intellij.psi.util.PsiTreeUtil.getChildOfType(parameterList, com.intellij.lang.javascript.psi.jsdoc.JSDocComment.class) != null;
  }

  /**
   * The named element the expression's value initializes: the variable or property it is the value of, or the left side of
   * the assignment whose right side it is; null otherwise. The tree is read either way (only parents are looked at); with
   * skipParentheses the parentheses around the expression are stepped over first.
   */
  public static @Nullable com.intellij.lang.javascript.psi.JSNamedElement getInitializedElement(@NotNull JSExpression expression,
                                                                                              boolean isAstAccessAllowed,
                                                                                              boolean skipParentheses) {
    PsiElement value = expression;
    while (skipParentheses && value.getParent() instanceof JSParenthesizedExpression) value = value.getParent();
    PsiElement parent = value.getParent();
    if (parent instanceof com.intellij.lang.javascript.psi.JSProperty || parent instanceof com.intellij.lang.javascript.psi.JSVariable) {
      return (com.intellij.lang.javascript.psi.JSNamedElement)parent;
    }
    if (parent instanceof JSAssignmentExpression) {
      com.intellij.lang.javascript.psi.JSDefinitionExpression definition = ((JSAssignmentExpression)parent).getDefinitionExpression();
      if (definition != value) return definition;
    }
    return null;
  }

  /** The initializer at the end of a chain of assignments ({@code var a = b = c} gives c); null when the variable has none. */
  public static @Nullable JSExpression getRightmostInitializer(@org.jetbrains.annotations.NotNull com.intellij.lang.javascript.psi.JSVariable variable) {
    JSExpression initializer = variable.getInitializer();
    while (initializer instanceof JSAssignmentExpression assignment) {
      initializer = assignment.getROperand();
    }
    return initializer;
  }

  /**
   * The ranges of the literal text parts (STRING_TEMPLATE_PART children) of a template string or
   * template literal type, relative to the element when {@code relativeToElement} is set, else in
   * the file.
   */
  public static com.intellij.openapi.util.TextRange @NotNull [] getTemplateStringRanges(@NotNull PsiElement element,
                                                                                      boolean relativeToElement) {
    ASTNode[] parts = element.getNode().getChildren(TokenSet.create(JSTokenTypes.STRING_TEMPLATE_PART));
    com.intellij.openapi.util.TextRange[] result = new com.intellij.openapi.util.TextRange[parts.length];
    int shift = relativeToElement ? element.getTextRange().getStartOffset() : 0;
    for (int i = 0; i < parts.length; i++) {
      result[i] = parts[i].getTextRange().shiftRight(-shift);
    }
    return result;
  }

  /** The expression after the node's '=' (the initializer of a variable, parameter or pattern), or null. */
  public static @Nullable JSExpression getInitializer(@NotNull ASTNode node) {
    ASTNode eq = node.findChildByType(JSTokenTypes.EQ);
    for (ASTNode child = eq == null ? null : eq.getTreeNext(); child != null; child = child.getTreeNext()) {
      if (child.getPsi() instanceof JSExpression) return (JSExpression)child.getPsi();
    }
    return null;
  }

  /** The type written on the declaration (its type child), or null where none is written. */
  public static @Nullable com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration getTypeElementFromDeclaration(@NotNull PsiElement declaration) {
    return PsiTreeUtil.getChildOfType(declaration, com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration.class);
  }

  /** The block among the function's body elements, or null (also for no function). */
  @Nullable
  public static com.intellij.lang.javascript.psi.JSBlockStatement getFunctionBlockBody(@Nullable com.intellij.lang.javascript.psi.JSFunction function) {
    if (function == null) return null;
    for (PsiElement element : function.getBody()) {
      if (element instanceof com.intellij.lang.javascript.psi.JSBlockStatement) return (com.intellij.lang.javascript.psi.JSBlockStatement)element;
    }
    return null;
  }
}
