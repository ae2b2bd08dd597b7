package com.intellij.lang.javascript.index;

import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSReferenceItem;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiQualifiedReference;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/** Rules over the names that the indexes record. */
public final class JSSymbolUtil {
  private JSSymbolUtil() {
  }

  /** Whether the function symbol is a constructor. */
  public static boolean isConstructorSymbol(@NotNull com.intellij.lang.javascript.psi.JSFunctionItem function) {
    return function instanceof com.intellij.lang.javascript.psi.JSFunction && ((com.intellij.lang.javascript.psi.JSFunction)function).isConstructor();
  }

  /**
   * Whether the qualified name stands for a JSDoc @interface: an indexed symbol of that name whose
   * doc comment carries the interface tag.
   */
  public static boolean isInterface(@Nullable String qName, @NotNull PsiElement context) {
    if (StringUtil.isEmpty(qName)) return false;
    JavaScriptIndex index = JavaScriptIndex.getInstance(context.getProject());
    for (com.intellij.navigation.NavigationItem item : index.getSymbolsByName(StringUtil.getShortName(qName), true)) {
      if (!(item instanceof PsiElement)) continue;
      String itemQName = item instanceof com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement
                         ? ((com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement)item).getQualifiedName()
                         : item.getName();
      if (qName.equals(itemQName) &&
          com.intellij.lang.javascript.documentation.JSDocumentationUtils.hasJSDocTag(
            (PsiElement)item, com.intellij.lang.javascript.documentation.JSDocumentationProcessor.MetaDocType.INTERFACE)) {
        return true;
      }
    }
    return false;
  }

  /** Whether the name reads as a constructor's: it starts with an upper-case letter. */
  public static boolean isConstructorName(@Nullable String name) {
    return name != null && !name.isEmpty() && Character.isUpperCase(name.charAt(0));
  }

  /** Whether the element is a function marked as a constructor (or the index proxy of one). */
  public static boolean isDefinitelyConstructor(@Nullable PsiElement element) {
    return com.intellij.lang.javascript.psi.resolve.ContextResolver.isDefinitivelyConstructor(element);
  }

  /** A symbol processor that also records what the file's walk finds about the file as a whole. */
  public interface JavaScriptSymbolProcessorEx extends JavaScriptSymbolProcessor {
    /** The file is a CommonJS module: it exports at its top level. */
    void setIsCommonJSModule();

    /** The file refers to the file at the path, e.g. through a reference-path comment. */
    void addReferencedFile(String path);

    /** The inner namespace is exported as the outer one. */
    void addExportedNamespace(JSNamespace outerNamespace, JSNamespace innerNamespace);

    /** The import of the qualified name refers to the reference text. */
    void addImportReference(String importQualifiedName, String referenceText);

    /** The file is minified. */
    void setMinified();

    /** The file holds tests of a test framework. */
    void setIsTestFile();

    /** The class of the qualified name extends the one of the base name. */
    default void addBaseType(String qName, String baseQName) {
    }

    /** The file defines the typedef name as the stored value, the type after its offset ("12Foo"). */
    default void addTypedef(String name, String value) {
    }
  }

  /** Whether the reference is a plain dotted name, "a.b.c": every qualifier is itself a reference, down to an unqualified one. */
  /** Whether a local variable's initializer declares structure of its own: an object literal, a function or a class. */
  public static boolean isMeaningfulLocalVariableInitializer(@Nullable JSExpression initializer) {
    return initializer instanceof com.intellij.lang.javascript.psi.JSObjectLiteralExpression ||
           initializer instanceof com.intellij.lang.javascript.psi.JSFunction ||
           initializer instanceof com.intellij.lang.javascript.psi.ecmal4.JSClass;
  }

  public static boolean isAccurateReferenceExpression(@NotNull JSReferenceExpression expression) {
    JSExpression qualifier = expression.getQualifier();
    while (qualifier instanceof JSReferenceExpression) {
      qualifier = ((JSReferenceExpression)qualifier).getQualifier();
    }
    return qualifier == null;
  }

  /** Whether the expression is the plain dotted name made of the names in order, e.g. ("Object", "create") for Object.create. */
  public static boolean isAccurateReferenceExpressionName(@Nullable JSExpression expression, String @NotNull ... names) {
    JSExpression current = expression;
    for (int i = names.length - 1; i >= 0; i--) {
      if (!(current instanceof JSReferenceExpression) || !names[i].equals(((JSReferenceExpression)current).getReferenceName())) {
        return false;
      }
      current = ((JSReferenceExpression)current).getQualifier();
    }
    return current == null;
  }

  /** As above, for a reference expression. */
  public static boolean isAccurateReferenceExpressionName(@Nullable JSReferenceExpression expression, String @NotNull ... names) {
    return isAccurateReferenceExpressionName((JSExpression)expression, names);
  }

  /** As above, for any reference item: its names through its qualifiers match the names in order. */
  public static boolean isAccurateReferenceExpressionName(@Nullable JSReferenceItem item, String @NotNull ... names) {
    if (item == null || item instanceof JSExpression) return isAccurateReferenceExpressionName((JSExpression)item, names);
    JSReferenceItem current = item;
    for (int i = names.length - 1; i >= 0; i--) {
      if (current == null || !names[i].equals(current.getReferenceName())) return false;
      current = current.getReferenceItemQualifier();
    }
    return current == null;
  }

  /** Whether the reference is a CommonJS export object: the unqualified name exports, or module.exports. */
  public static boolean isExportReference(@NotNull JSReferenceExpression expression) {
    if (!"exports".equals(expression.getReferenceName())) return false;
    JSExpression qualifier = expression.getQualifier();
    return qualifier == null ||
           qualifier instanceof JSReferenceExpression &&
           ((JSReferenceExpression)qualifier).getQualifier() == null &&
           "module".equals(((JSReferenceExpression)qualifier).getReferenceName());
  }

  /** Whether the reference names the export object itself, written out: exports or module.exports. */
  public static boolean isExplicitExportReference(@NotNull JSReferenceExpression expression) {
    return isExportReference(expression);
  }

  /** For a parameter of the function passed to an AMD call (define(['a', 'b'], function(a, b) {...})): the module name literal at the parameter's place in the dependency array. */
  public static @Nullable JSLiteralExpression getParameterInitializationIfRequireArgument(@NotNull JSParameter parameter) {
    JSFunction function = parameter.getDeclaringFunction();
    return function == null ? null : getParameterInitializationIfRequireArgument(parameter, function);
  }

  public static @Nullable JSLiteralExpression getParameterInitializationIfRequireArgument(@NotNull JSParameter parameter,
                                                                                        @NotNull JSFunction function) {
    PsiElement argumentList = function.getParent();
    if (!(argumentList instanceof JSArgumentList) || !(argumentList.getParent() instanceof JSCallExpression)) return null;
    JSExpression method = ((JSCallExpression)argumentList.getParent()).getMethodExpression();
    if (!(method instanceof JSReferenceExpression) || ((JSReferenceExpression)method).getQualifier() != null) return null;
    String name = ((JSReferenceExpression)method).getReferenceName();
    if (!"define".equals(name) && !"require".equals(name)) return null;
    JSArrayLiteralExpression dependencies = null;
    for (JSExpression argument : ((JSArgumentList)argumentList).getArguments()) {
      if (argument == function) break;
      if (argument instanceof JSArrayLiteralExpression) dependencies = (JSArrayLiteralExpression)argument;
    }
    if (dependencies == null) return null;
    int index = java.util.Arrays.asList(function.getParameterVariables()).indexOf(parameter);
    JSExpression[] modules = dependencies.getExpressions();
    if (index < 0 || index >= modules.length) return null;
    return modules[index] instanceof JSLiteralExpression && ((JSLiteralExpression)modules[index]).isQuotedLiteral()
           ? (JSLiteralExpression)modules[index] : null;
  }

  /** For a parameter of a function called where it is written ((function(a, b) {...})(x, y)): the argument at the parameter's place, or null. */
  public static @Nullable JSExpression getParameterInitialization(@NotNull JSParameter parameter) {
    JSFunction function = parameter.getDeclaringFunction();
    if (function == null) return null;
    PsiElement called = function;
    while (called.getParent() instanceof JSParenthesizedExpression) called = called.getParent();
    if (!(called.getParent() instanceof JSCallExpression)) return null;
    JSCallExpression call = (JSCallExpression)called.getParent();
    if (call.getMethodExpression() != called) return null;
    int index = java.util.Arrays.asList(function.getParameterVariables()).indexOf(parameter);
    JSExpression[] arguments = call.getArguments();
    return index < 0 || index >= arguments.length ? null : arguments[index];
  }

  /** Whether the expression is a literal, or a literal under a leading + or - sign. */
  public static boolean isLiteralOrLiteralWithSign(@Nullable JSExpression expression) {
    if (expression instanceof JSPrefixExpression) {
      IElementType sign = ((JSPrefixExpression)expression).getOperationSign();
      if (sign != JSTokenTypes.PLUS && sign != JSTokenTypes.MINUS) return false;
      expression = ((JSPrefixExpression)expression).getExpression();
    }
    return expression instanceof JSLiteralExpression;
  }

  /** Whether the text is a plain identifier, so that it can name a property after a dot. */
  public static boolean isValidPropertyName(@NotNull String name) {
    if (name.isEmpty() || !Character.isJavaIdentifierStart(name.charAt(0))) return false;
    for (int i = 1; i < name.length(); i++) {
      if (!Character.isJavaIdentifierPart(name.charAt(i))) return false;
    }
    return true;
  }

  /** Whether the expression is the literal null. */
  public static boolean isNullLiteral(@Nullable JSExpression expression) {
    return expression instanceof JSLiteralExpression && "null".equals(expression.getText());
  }

  /** Whether the expression is undefined: the unqualified name undefined or a void expression. */
  public static boolean isUndefinedExpression(@Nullable JSExpression expression) {
    if (expression instanceof JSPrefixExpression) {
      return ((JSPrefixExpression)expression).getOperationSign() == JSTokenTypes.VOID_KEYWORD;
    }
    return expression instanceof JSReferenceExpression &&
           ((JSReferenceExpression)expression).getQualifier() == null &&
           "undefined".equals(((JSReferenceExpression)expression).getReferenceName());
  }

  /** Receives a property of an object literal with its name title-cased. */
  public interface PropertyProcessor {
    void process(String titleCasedPropName, JSProperty property);
  }

  /** Calls the processor for each property of the literal named by an identifier: foo comes as Foo. */
  public static void forEachIdentifierProperty(@NotNull JSObjectLiteralExpression objectLiteral, @NotNull PropertyProcessor processor) {
    for (PsiElement child : objectLiteral.getChildren()) {
      if (!(child instanceof JSProperty)) continue;
      String name = ((JSProperty)child).getName();
      if (name != null && StringUtil.isJavaIdentifier(name)) processor.process(StringUtil.capitalize(name), (JSProperty)child);
    }
  }

  /** The getter name for a title-cased property name: Foo gives getFoo. */
  public static @NotNull String suggestGetterName(@NotNull String titleCasedName) {
    return "get" + titleCasedName;
  }

  /** The setter name for a title-cased property name: Foo gives setFoo. */
  public static @NotNull String suggestSetterName(@NotNull String titleCasedName) {
    return "set" + titleCasedName;
  }

  /** A cheap test on a called name: whether it may name a function that copies members onto a type (an "extend" function). */
  public static boolean symbolSeemsToBeExtensionFunction(@Nullable String name) {
    return name != null && StringUtil.containsIgnoreCase(name, "extend");
  }

  /**
   * Whether qualifier.name(target, source) is a known extend call that copies the members of source
   * onto target: extend and Object.extend onto the static side; Ext.extend, _.extend and the extend
   * of dojo, YAHOO and YAHOO.lang onto instances. The side goes into the context when one is given.
   */
  public static boolean isExtendCall(@Nullable JSExpression qualifier, @Nullable String name, @Nullable com.intellij.openapi.util.Ref<JSContext> context) {
    if (!"extend".equals(name)) return false;
    JSQualifiedName qualifierName = qualifier instanceof JSReferenceExpression ? getAccurateReferenceName((JSReferenceExpression)qualifier) : null;
    if (qualifier != null && qualifierName == null) return false;
    String text = qualifierName == null ? null : qualifierName.getQualifiedName();
    JSContext side;
    if (text == null || "Object".equals(text)) {
      side = JSContext.STATIC;
    }
    else if ("Ext".equals(text) || "_".equals(text) || "dojo".equals(text) || "YAHOO".equals(text) || "YAHOO.lang".equals(text)) {
      side = JSContext.INSTANCE;
    }
    else {
      return false;
    }
    if (context != null) context.set(side);
    return true;
  }

  /** Whether qualifier.name(target, source) is the extend of jQuery (jQuery.extend, jQuery.fn.extend, $.extend), met outside functions; the side stays unknown. */
  public static boolean isExtendCallOutsideFunction(@Nullable JSExpression qualifier, @Nullable String name, @Nullable com.intellij.openapi.util.Ref<JSContext> context) {
    if (!"extend".equals(name) || !(qualifier instanceof JSReferenceExpression)) return false;
    JSQualifiedName qualifierName = getAccurateReferenceName((JSReferenceExpression)qualifier);
    String text = qualifierName == null ? null : qualifierName.getQualifiedName();
    if (!"jQuery".equals(text) && !"jQuery.fn".equals(text) && !"$".equals(text) && !"$.fn".equals(text)) return false;
    if (context != null) context.set(JSContext.UNKNOWN);
    return true;
  }

  /** The name a bracket access with a quoted index names, "b" for a["b"]; null for any other index. */
  public static @Nullable String getIndexedPropertyName(@NotNull com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression expression) {
    JSExpression index = expression.getIndexExpression();
    return index instanceof JSLiteralExpression && ((JSLiteralExpression)index).isQuotedLiteral()
           ? ((JSLiteralExpression)index).getStringValue() : null;
  }

  /** A reference expression of the name, made in the project of the context; null without a name or when the name makes no reference. */
  public static @Nullable JSReferenceExpression createRef(@Nullable String name, @NotNull PsiElement context) {
    if (name == null) return null;
    com.intellij.lang.ASTNode node = com.intellij.lang.javascript.psi.impl.JSChangeUtil.createExpressionFromText(context.getProject(), name);
    PsiElement psi = node != null ? node.getPsi() : null;
    return psi instanceof JSReferenceExpression ? (JSReferenceExpression)psi : null;
  }

  /** Whether the name is set on an explicit export object, as in exports.name. */
  public static boolean isExplicitlyExported(@Nullable JSExpression qualifier, @Nullable String name) {
    return name != null && qualifier instanceof JSReferenceExpression && isExportReference((JSReferenceExpression)qualifier);
  }

  /** The names of a plain dotted reference from the outermost one, e.g. [a, b, c] for a.b.c; null when it is not one. */
  public static @Nullable List<String> buildNameIndexArray(@Nullable JSExpression expression) {
    LinkedList<String> names = new LinkedList<>();
    for (JSExpression e = expression; e != null; e = ((JSReferenceExpression)e).getQualifier()) {
      String name = e instanceof JSReferenceExpression ? ((JSReferenceExpression)e).getReferenceName() : null;
      if (name == null) return null;
      names.addFirst(name);
    }
    return names.isEmpty() ? null : names;
  }

  /** The dotted name of a plain reference a.b.c, or null when it is not one. */
  public static @Nullable JSQualifiedName getAccurateReferenceName(@NotNull JSReferenceExpression expression) {
    List<String> names = buildNameIndexArray(expression);
    return names == null ? null : qualifiedName(names);
  }

  public static @Nullable JSQualifiedName getAccurateReferenceName(@NotNull PsiQualifiedReference reference) {
    return reference instanceof JSReferenceExpression ? getAccurateReferenceName((JSReferenceExpression)reference) : null;
  }

  /** The namespace a plain dotted expression names as written: a.b for a.b and for a.b.prototype; null when it is not one. */
  public static @Nullable JSQualifiedName getReferencedNamespace(@Nullable JSExpression expression) {
    JSNamespaceEvaluationResult result = expression instanceof JSReferenceExpression
                                         ? createNamespaceFromReferenceExpression((JSReferenceExpression)expression, JSContext.UNKNOWN, false) : null;
    return result == null ? null : result.getQualifiedName();
  }

  /** The namespace a plain dotted reference names; a trailing prototype is dropped and gives the instance side. */
  public static @Nullable JSNamespaceEvaluationResult createNamespaceFromReferenceExpression(@NotNull JSReferenceExpression expression,
                                                                                           @NotNull JSContext context,
                                                                                           boolean explicitlyDeclared) {
    List<String> names = buildNameIndexArray(expression);
    if (names == null) return null;
    if (names.size() > 1 && "prototype".equals(names.get(names.size() - 1))) {
      names = names.subList(0, names.size() - 1);
      context = JSContext.INSTANCE;
    }
    return new JSNamespaceEvaluationResult(qualifiedName(names), context, explicitlyDeclared, expression);
  }

  /** Reads a.b where a is a variable of the file set to a plain dotted name x.y as x.y.b; null when the outermost name is no such variable. */
  public static @Nullable JSNamespaceEvaluationResult replaceLocalVars(@NotNull JSReferenceExpression expression) {
    List<String> names = buildNameIndexArray(expression);
    JSReferenceExpression outermost = expression;
    while (outermost.getQualifier() instanceof JSReferenceExpression) outermost = (JSReferenceExpression)outermost.getQualifier();
    PsiElement resolved = names == null ? null : outermost.resolve();
    JSExpression initializer = resolved instanceof JSVariable && resolved.getContainingFile() == expression.getContainingFile()
                               ? ((JSVariable)resolved).getInitializer() : null;
    List<String> aliased = initializer instanceof JSReferenceExpression ? buildNameIndexArray(initializer) : null;
    if (aliased == null) return null;
    List<String> replaced = new ArrayList<>(aliased);
    replaced.addAll(names.subList(1, names.size()));
    return new JSNamespaceEvaluationResult(qualifiedName(replaced), JSContext.STATIC, false, expression);
  }

  /** The namespace an expression evaluates to within its file (see {@link #replaceLocalVars}), or null. */
  public static @Nullable JSNamespaceEvaluationResult evaluateNamespaceLocally(@Nullable JSExpression expression) {
    return expression instanceof JSReferenceExpression ? replaceLocalVars((JSReferenceExpression)expression) : null;
  }

  /** The namespace a value is assigned to: MyNS for MyNS = {} or var MyNS = {}; null otherwise. */
  public static @Nullable JSNamespaceEvaluationResult findNamespace(@NotNull JSExpression value) {
    PsiElement parent = value.getParent();
    if (parent instanceof JSAssignmentExpression && ((JSAssignmentExpression)parent).getROperand() == value) {
      JSExpression lhs = ((JSAssignmentExpression)parent).getLOperand();
      JSExpression reference = lhs instanceof JSDefinitionExpression ? ((JSDefinitionExpression)lhs).getExpression() : null;
      return reference instanceof JSReferenceExpression
             ? createNamespaceFromReferenceExpression((JSReferenceExpression)reference, JSContext.STATIC, true) : null;
    }
    String name = parent instanceof JSVariable && ((JSVariable)parent).getInitializer() == value ? ((JSVariable)parent).getName() : null;
    return name == null ? null : new JSNamespaceEvaluationResult(qualifiedName(List.of(name)), JSContext.STATIC, true, (JSElement)parent);
  }

  /**
   * For a class made inside an anonymous function called at once and assigned, as in
   * a.B = (function() { function B() {} return B; })(): the namespace assigned, when its last name is the class name.
   */
  public static @Nullable JSNamespaceEvaluationResult checkAnonymousCallForClassExtension(@Nullable String name, @NotNull PsiElement element) {
    PsiElement call = PsiTreeUtil.getParentOfType(element, JSFunctionExpression.class);
    while (call instanceof JSFunctionExpression || call instanceof JSParenthesizedExpression) call = call.getParent();
    JSNamespaceEvaluationResult namespace = name != null && call instanceof JSCallExpression ? findNamespace((JSCallExpression)call) : null;
    JSQualifiedName qualifiedName = namespace == null ? null : namespace.getQualifiedName();
    return qualifiedName != null && name.equals(qualifiedName.getName()) ? namespace : null;
  }

  /**
   * For an object literal of class members passed to a class-making call: the expression that names the class made, an argument
   * before the literal (Ext.define('a.B', {...}), declare(a.B, {...})), else the reference the call is assigned to
   * (a.B = Class.create({...})); the members go on instances. Null when the class has no such name.
   */
  public static @Nullable com.intellij.openapi.util.Pair<JSExpression, JSContext> findNamespaceFromArgument(@NotNull JSObjectLiteralExpression objectLiteral,
                                                                                                           @NotNull JSArgumentList argumentList) {
    for (JSExpression argument : argumentList.getArguments()) {
      if (argument == objectLiteral) break;
      if (argument instanceof JSReferenceExpression || argument instanceof JSLiteralExpression && ((JSLiteralExpression)argument).isQuotedLiteral()) {
        return com.intellij.openapi.util.Pair.create(argument, JSContext.INSTANCE);
      }
    }
    PsiElement call = argumentList.getParent();
    PsiElement parent = call == null ? null : call.getParent();
    if (parent instanceof JSAssignmentExpression && ((JSAssignmentExpression)parent).getROperand() == call) {
      JSExpression lhs = ((JSAssignmentExpression)parent).getLOperand();
      JSExpression reference = lhs instanceof JSDefinitionExpression ? ((JSDefinitionExpression)lhs).getExpression() : null;
      if (reference instanceof JSReferenceExpression) return com.intellij.openapi.util.Pair.create(reference, JSContext.INSTANCE);
    }
    return null;
  }

  /** The class names a value of a class-definition property gives: the value itself when it is a name or a string, else the names and strings of an array. */
  public static JSExpression @NotNull [] findClassesNames(@Nullable JSExpression value) {
    if (value instanceof JSArrayLiteralExpression) {
      List<JSExpression> names = new ArrayList<>();
      for (JSExpression element : ((JSArrayLiteralExpression)value).getExpressions()) {
        if (isClassName(element)) names.add(element);
      }
      return names.toArray(JSExpression.EMPTY_ARRAY);
    }
    return isClassName(value) ? new JSExpression[]{value} : JSExpression.EMPTY_ARRAY;
  }

  private static boolean isClassName(@Nullable JSExpression expression) {
    return expression instanceof JSReferenceExpression || expression instanceof JSLiteralExpression && ((JSLiteralExpression)expression).isQuotedLiteral();
  }

  /** The name an expression gives as text, quotes stripped: "Foo" for Foo, 'Foo' and Foo.prototype; null when it has no text. */
  public static @Nullable String getQualifierOfExprAsString(@Nullable JSExpression expression) {
    if (expression instanceof JSReferenceExpression && "prototype".equals(((JSReferenceExpression)expression).getReferenceName())) {
      JSExpression qualifier = ((JSReferenceExpression)expression).getQualifier();
      if (qualifier != null) expression = qualifier;
    }
    String text = expression == null ? null : StringUtil.stripQuotesAroundValue(expression.getText());
    return StringUtil.isEmpty(text) ? null : text;
  }

  /** For a call that mixes members into an object, as in extend(a.B.prototype, {...}): its first argument when it is a plain dotted name. */
  public static @Nullable JSExpression findQualifyingExpressionFromArgumentList(@NotNull JSArgumentList argumentList) {
    JSExpression[] arguments = argumentList.getArguments();
    return arguments.length > 1 && arguments[0] instanceof JSReferenceExpression &&
           isAccurateReferenceExpression((JSReferenceExpression)arguments[0]) ? arguments[0] : null;
  }

  /** Whether a definition, or a function assigned to one, sets a member on instances (a.prototype.m = ..., this.m = ...) or on the object itself. */
  /**
   * The reference that names the class an unqualified reference stands for: inside an anonymous function called at once
   * and assigned (see {@link #checkAnonymousCallForClassExtension}) the name assigned, else the reference itself.
   */
  public static @NotNull JSElement findReferenceExpressionUsedForClassExtending(@NotNull JSReferenceExpression expression) {
    JSNamespaceEvaluationResult namespace =
      expression.getQualifier() == null ? checkAnonymousCallForClassExtension(expression.getReferenceName(), expression) : null;
    return namespace != null && namespace.getSource() instanceof JSReferenceExpression ? namespace.getSource() : expression;
  }

  /**
   * The indexing pass over a file: the index entry JSIndexEntry makes from the content; no typedef names are collected
   * here (the doc-comment indexing is not in the tree).
   */
  public static @NotNull JSElementIndexingData indexFile(@org.jetbrains.annotations.Nullable com.intellij.psi.PsiFile file,
                                                         @NotNull com.intellij.util.indexing.FileContent content) {
    return new JSElementIndexingData(new JSIndexEntry(content), java.util.Collections.emptyMap());
  }

  public static @NotNull JSContext getContext(@NotNull PsiElement element) {
    return getContext(element, false);
  }

  /** As {@link #getContext(PsiElement)}; the doc comment types do not change the side read from the tree. */
  public static @NotNull JSContext getContext(@NotNull PsiElement element, boolean useJSDocTypes) {
    PsiElement definition = element instanceof JSFunctionExpression && element.getParent() instanceof JSAssignmentExpression
                            ? ((JSAssignmentExpression)element.getParent()).getLOperand() : element;
    JSExpression reference = definition instanceof JSDefinitionExpression ? ((JSDefinitionExpression)definition).getExpression() : null;
    JSExpression qualifier = reference instanceof JSReferenceExpression ? ((JSReferenceExpression)reference).getQualifier() : null;
    return qualifier instanceof JSThisExpression ||
           qualifier instanceof JSReferenceExpression && "prototype".equals(((JSReferenceExpression)qualifier).getReferenceName())
           ? JSContext.INSTANCE : JSContext.STATIC;
  }

  /** The name made of the components. Its class is built with the JS core cycle, so it is reached by name here. */
  private static JSQualifiedName qualifiedName(@NotNull List<String> components) {
    return JSQualifiedNameImpl.fromComponents(components);
  }

  /** A named type for a plain dotted reference such as a.b, in the given context; null when the reference is no such name. */
  public static @Nullable JSType createTypeFromReferenceExpression(@NotNull JSReferenceExpression expression, @NotNull JSTypeContext context) {
    JSQualifiedName name = getAccurateReferenceName(expression);
    return name == null ? null : JSNamedTypeFactory.createType(name.getQualifiedName(), JSTypeSourceFactory.createTypeSource(expression, false), context);
  }

  /** True for the named type of a global object (a top-level Window, global or GLOBAL), whose members are also global names. */
  public static boolean isGlobalNamedType(@Nullable JSType type) {
    return JSNamedType.isNamedTypeWithNames(type, GLOBAL_OBJECT_NAMES);
  }

  private static final java.util.Set<String> GLOBAL_OBJECT_NAMES = java.util.Set.of("Window", "global", "GLOBAL");

  /** The type of an unqualified reference to a value the language predefines (undefined, NaN, Infinity); null for other names. */
  public static @Nullable JSType getPredefinedType(@NotNull JSReferenceExpression expression) {
    if (expression.getQualifier() != null) return null;
    String name = expression.getReferenceName();
    JSTypeSource source = JSTypeSourceFactory.createTypeSource(expression, false);
    if ("undefined".equals(name)) return new JSUndefinedType(source);
    if ("NaN".equals(name) || "Infinity".equals(name)) return new JSNumberType(true, source, JSTypeContext.INSTANCE);
    return null;
  }
}
