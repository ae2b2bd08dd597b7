/*
 * Checks which extra types JQueryFrameworkSpecificHandler.getAdditionalTypes gives for a member
 * access, based on the qualifier reference and the language of a context element. References are
 * built as a name plus an optional qualifier reference of their own. Results are compared as
 * ordered lists of their code-form type texts.
 */
package com.intellij.lang.javascript.frameworks.jquery;

import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.psi.PsiElement;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class NodeJQueryTypesTest {
  /**
   * HashMap rather than Map.of, because a top-level reference has a null qualifier, which Map.of
   * would reject.
   */
  private static JSReferenceExpression ref(JSReferenceExpression qualifier, String name) {
    Map<String, Object> answers = new HashMap<>();
    answers.put("getReferenceName", name);
    answers.put("getQualifier", qualifier);
    return TestElements.of(JSReferenceExpression.class, answers);
  }

  /**
   * The language given to the context element is what separates the ECMAScript 6 cases from the
   * TypeScript case below.
   */
  private static List<String> typesOfMemberOf(JSReferenceExpression qualifier, com.intellij.lang.Language language) {
    PsiElement context = TestElements.of(PsiElement.class, Map.of("getLanguage", language));
    List<JSType> types = new JQueryFrameworkSpecificHandler().getAdditionalTypes(context, qualifier, new JSEvaluateContext(null));
    return types.stream().map(type -> type.getTypeText(JSType.TypeTextFormat.CODE)).toList();
  }

  @Test
  void aMemberOfDollarOrJQueryIsAJQueryObjectAndAnHtmlElement() {
    assertEquals(List.of("jQuery", "HTMLElement"), typesOfMemberOf(ref(null, "$"), JavaScriptSupportLoader.ECMA_SCRIPT_6));
    assertEquals(List.of("jQuery", "HTMLElement"), typesOfMemberOf(ref(null, "jQuery"), JavaScriptSupportLoader.ECMA_SCRIPT_6));
  }

  @Test
  void jQueryDollarIsAJQueryObjectOnly() {
    // For jQuery.$ the qualifier is itself qualified, and only the jQuery type is expected,
    // without HTMLElement.
    assertEquals(List.of("jQuery"), typesOfMemberOf(ref(ref(null, "jQuery"), "$"), JavaScriptSupportLoader.ECMA_SCRIPT_6));
  }

  @Test
  void otherQualifiersAndTypeScriptGetNothing() {
    assertEquals(List.of(), typesOfMemberOf(ref(null, "foo"), JavaScriptSupportLoader.ECMA_SCRIPT_6));
    // The same bare $ qualifier that yields two types in ECMAScript 6 yields none when the context
    // is TypeScript.
    assertEquals(List.of(), typesOfMemberOf(ref(null, "$"), JavaScriptSupportLoader.TYPESCRIPT));
  }
}
