package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.completion.CompletionConfidence;
import com.intellij.lang.LanguageExtension;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.ThreeState;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Completion in JavaScript: whether typing opens the completion popup by itself. */
class EditingCompleteTest {
  private static <T> T element(Class<T> type, Object... answers) {
    Map<String, Object> map = new HashMap<>();
    for (int i = 0; i < answers.length; i += 2) map.put((String)answers[i], answers[i + 1]);
    return TestElements.of(type, map);
  }

  /** A quoted string literal with the parent. */
  private static JSLiteralExpression literalIn(PsiElement parent) {
    return element(JSLiteralExpression.class, "isQuotedLiteral", true, "getParent", parent);
  }

  /** The popup policies the descriptor registers for JavaScript. */
  private static CompletionConfidence policy() {
    List<CompletionConfidence> all =
      new LanguageExtension<CompletionConfidence>("com.intellij.completion.confidence").allForLanguage(JavascriptLanguage.INSTANCE);
    return all.stream().filter(JSAutoCompletionPopupPolicy.class::isInstance).findFirst().orElseThrow();
  }

  private static ThreeState skip(PsiElement context) {
    return policy().shouldSkipAutopopup(context, element(PsiFile.class), 0);
  }

  @Test
  void aStringOpensThePopupOnlyWhereItNamesSomething() {
    // var x = "|": a plain string keeps the popup closed
    assertEquals(ThreeState.YES, skip(literalIn(element(JSVariable.class))));
    // f("|") and a["|"]: arguments and property keys leave the choice to others
    assertEquals(ThreeState.UNSURE, skip(literalIn(element(JSArgumentList.class))));
    assertEquals(ThreeState.UNSURE, skip(literalIn(element(JSIndexedPropertyAccessExpression.class))));
  }

  @Test
  void aStringComparedWithTypeofOpensThePopupOnEitherSide() {
    JSPrefixExpression typeofX = element(JSPrefixExpression.class, "getOperationSign", JSTokenTypes.TYPEOF_KEYWORD);
    Map<String, Object> answers = new HashMap<>();
    JSBinaryExpression comparison = TestElements.of(JSBinaryExpression.class, answers);
    JSLiteralExpression literal = literalIn(comparison);
    // typeof x === "|"
    answers.put("getLOperand", typeofX);
    answers.put("getROperand", literal);
    assertEquals(ThreeState.UNSURE, skip(literal));
    // "|" === typeof x
    answers.put("getLOperand", literal);
    answers.put("getROperand", typeofX);
    assertEquals(ThreeState.UNSURE, skip(literal));
    // "|" === x: no typeof, the popup stays closed
    answers.put("getROperand", element(JSExpression.class));
    assertEquals(ThreeState.YES, skip(literal));
  }
}
