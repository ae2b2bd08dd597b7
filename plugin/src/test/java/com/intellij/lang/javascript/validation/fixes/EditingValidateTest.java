package com.intellij.lang.javascript.validation.fixes;

import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The quick fix that sets the visibility of a class member: the text it offers. */
class EditingValidateTest {
  @Test
  void fixTextNamesTheMemberKindAndTheNewVisibility() {
    JSFunction getter = TestElements.of(JSFunction.class, Map.of("getName", "size", "isGetProperty", true));
    assertEquals("Make getter 'size' private", new SetElementVisibilityFix(getter, JSAttributeList.AccessType.PRIVATE).getText());
  }

  @Test
  void memberKindAndVisibilityRules() {
    // a constructor is named so even where it is also marked as a getter
    JSFunction constructor = TestElements.of(JSFunction.class, Map.of("getName", "Point", "isConstructor", true, "isGetProperty", true));
    assertEquals("Make constructor 'Point' public", new SetElementVisibilityFix(constructor, JSAttributeList.AccessType.PUBLIC).getText());
    // package-local is shown by its keyword "internal"
    JSVariable constant = TestElements.of(JSVariable.class, Map.of("getName", "MAX", "isConst", true));
    assertEquals("Make constant 'MAX' internal", new SetElementVisibilityFix(constant, JSAttributeList.AccessType.PACKAGE_LOCAL).getText());
    // a namespace is shown as given
    JSFunction method = TestElements.of(JSFunction.class, Map.of("getName", "run"));
    assertEquals("Make method 'run' mx_internal", new SetElementVisibilityFix(method, "mx_internal").getText());
  }
}
