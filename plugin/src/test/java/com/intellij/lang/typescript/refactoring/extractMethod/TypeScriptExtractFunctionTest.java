/*
 * Builds the settings of an extract-function refactoring by hand for a function introduced into a
 * class and asks the TypeScript handler's signature generator for its text. The two variables show
 * both sources of a parameter: a, with no options entry, keeps its name and takes the type text of
 * its own type, while b is written with the name and type from its options entry.
 */
package com.intellij.lang.typescript.refactoring.extractMethod;

import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.refactoring.extractMethod.DefaultJSExtractFunctionSettings;
import com.intellij.lang.javascript.refactoring.extractMethod.JSExtractFunctionHandler.IntroductionScope;
import com.intellij.lang.javascript.refactoring.extractMethod.JSExtractFunctionSettings;
import com.intellij.lang.javascript.refactoring.extractMethod.JSSignatureContext;
import com.intellij.psi.PsiElement;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The TypeScript extract-function refactoring writes a class member with the access chosen and its parameters typed as
 * edited (or with the variable's own type).
 */
class TypeScriptExtractFunctionTest {
  @Test
  void classMemberGetsTheChosenAccessAndTypedParameters() {
    JSClass clazz = TestElements.of(JSClass.class, Map.of());
    PsiElement anchor = TestElements.of(JSExpressionStatement.class, Map.of("getParent", clazz));
    // The anchor's parent and the scope both point at clazz, and the context below offers this
    // scope as its only one.
    IntroductionScope scope = new IntroductionScope(clazz, "class C");
    JSType number = TestElements.of(JSType.class, Map.of("getTypeText", "number"));
    JSVariable a = TestElements.of(JSVariable.class, Map.of("getName", "a", "getType", number));
    // b has no type of its own; its type in the signature comes only from the options entry below.
    JSVariable b = TestElements.of(JSVariable.class, Map.of("getName", "b"));
    JSExtractFunctionSettings.ParametersInfo parameters = new JSExtractFunctionSettings.ParametersInfo();
    parameters.variables.add(a);
    parameters.variables.add(b);
    JSExtractFunctionSettings.ParameterInfo renamed = new JSExtractFunctionSettings.ParameterInfo();
    renamed.name = "count";
    renamed.type = "string";
    renamed.used = true;
    parameters.variableOptions.put(b, renamed);
    // The context reports TypeScript rather than ActionScript, a function that is not async, the
    // anchor and the single scope.
    JSSignatureContext context = new JSSignatureContext() {
      @Override
      public boolean isActionScript() {
        return false;
      }

      @Override
      public boolean isAsync() {
        return false;
      }

      @Override
      public PsiElement getAnchor() {
        return anchor;
      }

      @Override
      public List<IntroductionScope> getIntroductionScopes() {
        return List.of(scope);
      }
    };
    DefaultJSExtractFunctionSettings settings =
      new DefaultJSExtractFunctionSettings("extracted", false, false, JSAttributeList.AccessType.PRIVATE, parameters, scope);
    // Worked through: a gives a: number from its type text, b gives count: string from its entry,
    // joined by a comma and a space in the order the variables were added.
    assertEquals("private extracted(a: number, count: string)",
                 new TypeScriptExtractFunctionHandler().getSignatureGenerator().fun(settings, context));
  }
}
