package com.intellij.lang.javascript.validation.fixes;

import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.Template;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.Language;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The text the create-function fix writes for an unresolved call: a method of a plain script is a variable holding a
 * function expression whose parameters are named after the arguments (repeats numbered, unnamed ones "param" and their
 * position); a qualified name called from another file is exported under its last segment; a call through a class name
 * gives a static member of that class.
 */
class EditingCreateFunctionTest {
  /** Keeps the text and the variable values the fix writes, in order. */
  private static final class TextTemplate extends Template {
    final StringBuilder text = new StringBuilder();

    @Override
    public void setToReformat(boolean toReformat) {
    }

    @Override
    public void addTextSegment(String segment) {
      text.append(segment);
    }

    @Override
    public void addVariable(String name, Expression defaultValue, boolean isAlwaysStopAt) {
      text.append(defaultValue.calculateResult(null));
    }
  }

  private static JSFile file(Language language) {
    return TestElements.of(JSFile.class, Map.of("getLanguage", language));
  }

  private static JSReferenceExpression argument(String name) {
    Map<String, Object> answers = new HashMap<>();
    answers.put("getReferenceName", name);
    return TestElements.of(JSReferenceExpression.class, answers);
  }

  /** The called name in a call with those arguments, in the file. */
  private static JSReferenceExpression calledName(String text, JSExpression qualifier, JSFile file, JSExpression... arguments) {
    JSArgumentList list = TestElements.of(JSArgumentList.class, Map.of("getArguments", arguments));
    JSExpressionStatement statement = TestElements.of(JSExpressionStatement.class, Map.of("getContainingFile", file));
    JSCallExpression call = TestElements.of(JSCallExpression.class, Map.of("getArgumentList", list, "getParent", statement));
    Map<String, Object> answers = new HashMap<>();
    answers.put("getText", text);
    answers.put("getReferenceName", text.substring(text.lastIndexOf('.') + 1));
    answers.put("getParent", call);
    answers.put("getContainingFile", file);
    if (qualifier != null) answers.put("getQualifier", qualifier);
    return TestElements.of(JSReferenceExpression.class, answers);
  }

  private static String write(CreateJSFunctionIntentionAction fix, JSReferenceExpression reference, JSFile file, boolean staticContext,
                              Object anchorParent) {
    TextTemplate template = new TextTemplate();
    fix.buildTemplate(template, reference, staticContext, file, (com.intellij.psi.PsiElement)anchorParent);
    return template.text.toString();
  }

  @Test
  void methodOfAPlainScriptIsAVariableNamedAfterTheArguments() {
    JSFile file = file(JavaScriptSupportLoader.JAVASCRIPT_1_5);
    JSReferenceExpression reference = calledName("foo", null, file, argument("a"), argument("a"), argument(null), argument("a"));
    assertEquals("var foo = function (a, a2, param3, a3) {\n\n};",
                 write(new CreateJSFunctionIntentionAction("foo", true), reference, file, false, null));
  }

  @Test
  void qualifiedNameCalledFromAnotherFileIsExportedUnderItsLastSegment() {
    JSFile file = file(JavaScriptSupportLoader.JAVASCRIPT_1_5);
    JSReferenceExpression reference =
      calledName("a.b.c", argument("b"), file(JavaScriptSupportLoader.JAVASCRIPT_1_5), argument("x"));
    assertEquals("export function c(x) {\n\n};",
                 write(new CreateJSFunctionIntentionAction("a.b.c", true), reference, file, false, null));
  }

  @Test
  void callThroughAClassNameGivesAStaticMemberOfThatClass() {
    JSFile file = file(JavaScriptSupportLoader.ECMA_SCRIPT_6);
    JSClass clazz = TestElements.of(JSClass.class, Map.of("getName", "Foo"));
    JSReferenceExpression reference = calledName("Foo.bar", argument("Foo"), file);
    assertEquals("static bar() {\n\n}", write(new CreateJSFunctionIntentionAction("Foo.bar", true), reference, file, true, clazz));
  }
}
