/*
 * Builds JavaScript PSI elements from source text parsed against a context element, using either
 * the context's configurable language provider or JSChangeUtil helpers. Most factories pass the
 * parse result through assertNotNull and then assertInstanceOf. With assertions enabled, these
 * turn an empty parse or a node of the wrong type into an AssertionError. The error message names
 * the requested class, the text and the context language. Overloads without a class argument
 * delegate with the base type: JSExpression, JSStatement, JSSourceElement, TypeScriptType or
 * PsiComment.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.psi.JSDestructuringArray;
import com.intellij.lang.javascript.psi.JSDestructuringParameter;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSInheritedLanguagesHelper;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;

import java.util.Objects;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSPsiElementFactory {
  @NotNull
  public static JSExpression createJSExpression(@NotNull String text, @NotNull final PsiElement context) {
      return createJSExpression(text, context, JSExpression.class);
  }

  @NotNull
  public static <T extends JSExpression> T createJSExpression(@NotNull String text, @NotNull final PsiElement context, @NotNull Class<T> expressionClass) {
    // The provider chosen for the context does the parsing, so the expression follows that
    // context's dialect. The null check runs before the type check, so a failed parse reports the
    // text and language instead of just "[psi is null]".
    return assertInstanceOf(expressionClass,
                            assertNotNull(text,
                                          JSInheritedLanguagesHelper.getConfigurableProvider(context).createExpressionFromText(text, context),
                                          expressionClass, context.getLanguage()));
  }

  @NotNull
  public static JSStatement createJSStatement(@NotNull String text, @NotNull PsiElement context) {
      return createJSSourceElement(text, context, JSStatement.class);
  }

  @NotNull
  public static<T extends JSStatement> T createJSStatement(@NotNull String text, @NotNull PsiElement context, @NotNull final Class<T> statementClass) {
    return JSPsiElementFactory.createJSSourceElement(text, context, statementClass);
  }

  @NotNull
  public static JSClass createJSClass(@NotNull String text, @NotNull PsiElement context) {
    // When the context's dialect has the isECMA4 option, the text is parsed as a plain statement
    // in that dialect. Otherwise, including when no dialect is detected, it goes through the
    // context-aware source-element path.
    JSLanguageDialect dialect= DialectDetector.languageDialectOfElement(context);
    if (dialect != null &&
        dialect.getOptionHolder().isECMA4) {
      // requireNonNull throws NullPointerException when the text yields no statement node; the
      // assertion helpers are bypassed on this branch.
      return (JSClass)Objects.requireNonNull(JSChangeUtil.createStatementFromText(context.getProject(), text, dialect)).getPsi();
    }
    // assertInstanceOf only checks for JSSourceElement here, so a statement that is not a class
    // fails with ClassCastException on this cast instead.
    return (JSClass)createJSSourceElement(text, context, JSSourceElement.class);
  }

  @NotNull
  public static JSSourceElement createJSSourceElement(@NotNull String text, @NotNull PsiElement context) {
      return createJSSourceElement(text, context, JSSourceElement.class);
  }

  @NotNull
  public static <T extends JSSourceElement> T createJSSourceElement(@NotNull final String text, @NotNull PsiElement context, @NotNull Class<T> statementClass) {
    final ASTNode statement = JSChangeUtil.createStatementFromTextWithContext(text, context);
    return assertInstanceOf(statementClass, assertNotNull(text, statement, statementClass, context.getLanguage()).getPsi());
  }

  @NotNull
  public static TypeScriptType createTypeScriptType(@NotNull final String text, @NotNull final PsiElement context) {
      return createTypeScriptType(text, context, TypeScriptType.class);
  }

  @NotNull
  public static <T extends TypeScriptType> T createTypeScriptType(@NotNull final String text, @NotNull final PsiElement context, @NotNull Class<T> typeClass) {
    // No assertNotNull step on this path: a null element goes straight to assertInstanceOf, whose
    // message then reads "[psi is null]".
    final PsiElement typeElement = JSChangeUtil.tryCreateTypeElement(text, context);
    return assertInstanceOf(typeClass, typeElement);
  }

  @NotNull
  public static PsiElement createParameterOrVariableItem(@NotNull final String destruct, @NotNull final PsiElement context, final boolean isCatchBlock,
                                                         final boolean isParameter) {
    // A non-null result from the provider wins outright. The catch, parameter and var branches
    // below apply only when it returns null, with isCatchBlock checked before isParameter.
    PsiElement element =
      JSInheritedLanguagesHelper.getConfigurableProvider(context).createParameterOrVariableItem(destruct, context);
    if (element != null) {
      return element;
    }
    else if (isCatchBlock) {
      // a catch binding is parsed as the single item of a destructuring array parameter
      final JSDestructuringArray array =
        (JSDestructuringArray)Objects.requireNonNull(((JSDestructuringParameter)JSChangeUtil.createParameter("[" + destruct + "]", context)).getTarget());

      // Taking index 0 assumes the bracketed text parsed to at least one element; an empty array
      // throws ArrayIndexOutOfBoundsException.
      element = array.getElements()[0];
    }
    else if (isParameter) {
      element = JSChangeUtil.createParameter(destruct, context);
    }
    else {
      // For example, destruct "{a, b}" becomes "var {a, b}", and the first declaration of that
      // statement is returned as the item.
      final JSVarStatement statement = createJSStatement("var " + destruct, context, JSVarStatement.class);
      element = statement.getDeclarations()[0];
    }

    return element;
  }

  @NotNull
  public static JSDocComment createJSDocComment(@NotNull String toCreate, @NotNull PsiElement context) {
      return createPsiComment(toCreate, context, JSDocComment.class);
  }

  @NotNull
  public static PsiComment createPsiComment(@NotNull final String text, @NotNull final PsiElement context) {
      return createPsiComment(text, context, PsiComment.class);
  }

  @NotNull
  private static <T> T createPsiComment(@NotNull final String text, @NotNull final PsiElement context, @NotNull final Class<T> clazz) {
    // Uses the general tree helper rather than the statement helper, so the text is not required
    // to parse as a statement.
    final ASTNode statement = JSChangeUtil.createJSTreeFromTextWithContext(text, context);
    return assertInstanceOf(clazz, assertNotNull(text, statement, clazz, context.getLanguage()).getPsi());
  }

  /**
   * The contract tells static analysis that a null second argument never returns normally.
   */
  @Contract("_, null, _, _ -> fail")
  private static <T> T assertNotNull(final String text, final T expression, final Class expressionClass, final Language language) {
    // The assert only fires when assertions are enabled; otherwise a null expression is returned
    // unchanged to the caller.
    assert expression != null : "cannot create a " + expressionClass.getName() + " from text: " + text + "; language: " +
                                language.getID() + ", " + language.getDisplayName();
    return expression;
  }

  @Contract("_, null -> fail")
  private static <T> T assertInstanceOf(final Class<T> expectedClass, @Nullable final PsiElement psi) {
    // tryCast yields null both for a null psi and for one of another class, so a single assert
    // covers both cases.
    final T result = ObjectUtils.tryCast(psi, expectedClass);
    assert result != null : "expected to create: " + expectedClass.getName() + " but created: " + describePsi(psi);
    return result;
  }

  private static String describePsi(PsiElement psi) {
    return psi == null ? "[psi is null]" : psi.getClass().getName();
  }
}
