package com.intellij.lang.javascript.index;

import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Rules over the names that the indexes record. */
public final class JSSymbolUtil {
  private JSSymbolUtil() {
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
  }

  /** Whether the reference is a plain dotted name, "a.b.c": every qualifier is itself a reference, down to an unqualified one. */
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

  /** Whether the reference is a CommonJS export object: the unqualified name exports, or module.exports. */
  public static boolean isExportReference(@NotNull JSReferenceExpression expression) {
    if (!"exports".equals(expression.getReferenceName())) return false;
    JSExpression qualifier = expression.getQualifier();
    return qualifier == null ||
           qualifier instanceof JSReferenceExpression &&
           ((JSReferenceExpression)qualifier).getQualifier() == null &&
           "module".equals(((JSReferenceExpression)qualifier).getReferenceName());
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
}
