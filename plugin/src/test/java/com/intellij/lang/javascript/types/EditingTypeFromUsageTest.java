/*
 * Calls TypeFromUsageDetector with fake variables whose initializers are fake expressions from
 * TestElements, placed in an empty main.js file. The tests cover a known initializer type, an
 * unknown one, no initializer, and the common type of two classes with nothing shared.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpressionKind;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The type a doc comment is given from a variable's use: the evaluated type of its initializer (var n = 1 gives
 * Number in a JavaScript file), "*" where the initializer's type is unknown, and nothing for a variable without an
 * initializer.
 */
class EditingTypeFromUsageTest {
  /**
   * Creates an empty main.js in the default project, with the file type chosen from the name, so
   * that expressions placed in it evaluate as JavaScript.
   */
  private static PsiFile file() {
    return PsiFileFactory.getInstance(ProjectManager.getInstance().getDefaultProject())
      .createFileFromText("main.js", FileTypeRegistry.getInstance().getFileTypeByFileName("main.js"), "");
  }

  private static JSVariable variable(JSExpression initializer) {
    // A HashMap is used because Map.of rejects null values, and the test without an initializer
    // passes null.
    Map<String, Object> answers = new HashMap<>();
    answers.put("getInitializer", initializer);
    return TestElements.of(JSVariable.class, answers);
  }

  @Test
  void aNumberInitializerGivesTheNumberType() {
    PsiFile file = file();
    // The literal answers a decimal kind, value 1, text "1", validity, its file and that file's
    // language, which is what lets it evaluate to Number.
    JSLiteralExpression one = TestElements.of(JSLiteralExpression.class, Map.of(
      "getExpressionKind", JSLiteralExpressionKind.DEC, "getValue", 1, "getText", "1", "isValid", true,
      "getContainingFile", file, "getLanguage", file.getLanguage()));
    assertEquals("Number", TypeFromUsageDetector.detectTypeFromUsage(variable(one), file));
  }

  @Test
  void anInitializerOfNoKnownTypeGivesAnyType() {
    PsiFile file = file();
    // This expression answers only its file and validity, so no type can be found for it.
    JSExpression unknown = TestElements.of(JSExpression.class, Map.of("getContainingFile", file, "isValid", true));
    assertEquals("*", TypeFromUsageDetector.detectTypeFromUsage(variable(unknown), file));
  }

  @Test
  void aVariableWithoutInitializerGivesNothing() {
    assertNull(TypeFromUsageDetector.detectTypeFromUsage(variable(null), file()));
  }

  private static JSClass aClass(String name, JSClass... interfaces) {
    // The class has no supers and implements exactly the given interfaces.
    return TestElements.of(JSClass.class, Map.of("getQualifiedName", name, "getSupers", new JSClass[0], "getImplementedInterfaces", interfaces));
  }

  @Test
  void aClassWithoutAncestorsSharesNoTypeWithAClassImplementingAnInterface() {
    // A implements nothing and B implements I, so the two share no type and the result is "*".
    assertEquals("*", TypeFromUsageDetector.calcCommonType(List.of(aClass("A"), aClass("B", aClass("I")))));
  }
}
