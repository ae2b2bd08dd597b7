/*
 * Checks what the JavaScript regular-expression host answers about Unicode property names,
 * property values, completion lists and descriptions. host finds it among the registered
 * regExpLanguageHost extensions by class name and lets the plugin registry create the instance, so
 * every test goes through the registration instead of a constructor.
 */
package com.intellij.lang.javascript.regexp;

import com.intellij.ide.plugins.PluginDescriptorRegistry;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The Unicode property rules of regular expressions in JavaScript literals, through the registered regexp host. */
class EditingRegexpHostTest {
  private static JSRegexpHost host() {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    // Class names are compared as strings before any instance is made, so the other hosts are
    // never created.
    return (JSRegexpHost)registry.getExtensions("com.intellij.regExpLanguageHost").stream()
      .filter(r -> JSRegexpHost.class.getName().equals(r.getClassName()))
      .map(registry::getInstance).findFirst().orElseThrow();
  }

  @Test
  void categoriesAreKnownByNameOrAliasExactlyAsWritten() {
    JSRegexpHost host = host();
    assertTrue(host.isValidCategory("Alpha"));
    assertTrue(host.isValidCategory("Alphabetic"));
    assertTrue(host.isValidCategory("Lu"));
    assertTrue(host.isValidCategory("General_Category"));
    assertTrue(host.isValidCategory("scx"));
    // Matching is case-sensitive, so "alpha" fails although "Alpha" passes.
    assertFalse(host.isValidCategory("alpha"));
    assertFalse(host.isValidCategory("Klingon"));
  }

  @Test
  void propertyValuesDependOnThePropertyName() {
    JSRegexpHost host = host();
    assertTrue(host.isValidPropertyValue("gc", "Lu"));
    assertTrue(host.isValidPropertyValue("General_Category", "Uppercase_Letter"));
    // binary properties are no general category values
    assertFalse(host.isValidPropertyValue("gc", "Alpha"));
    assertTrue(host.isValidPropertyValue("Script", "Old_Italic"));
    // Script values are case-sensitive as well, and the short name sc is accepted in place of
    // Script.
    assertFalse(host.isValidPropertyValue("sc", "old_italic"));
    assertFalse(host.isValidPropertyValue("sc", "Not_A_Script"));
    // A binary property takes no value, so even a valid category value fails under it.
    assertFalse(host.isValidPropertyValue("Alpha", "Lu"));
  }

  @Test
  void completionOffersDescribedBinaryPropertiesBeforeCategories() {
    JSRegexpHost host = host();
    String[][] known = host.getAllKnownProperties();
    List<String> names = Arrays.stream(known).map(item -> item[0]).toList();
    assertTrue(names.contains("Alpha"));
    assertFalse(names.contains("Any"), "a binary property without a description is not offered");
    assertTrue(names.indexOf("Whitespace") < names.indexOf("L"));
    // A repeat call returns the very same array instance.
    assertSame(known, host.getAllKnownProperties());

    // gc lists 37 values.
    assertEquals(37, host.getAllPropertyValues("gc").length);
    assertTrue(Arrays.stream(host.getAllPropertyValues("sc")).anyMatch(item -> item[0].equals("Old_Italic")));
    // A binary property gives an empty array rather than null.
    assertEquals(0, host.getAllPropertyValues("Alpha").length);
  }

  @Test
  void descriptionsPreferGeneralCategories() {
    JSRegexpHost host = host();
    assertEquals("Letter", host.getPropertyDescription("L"));
    assertEquals("Alphabetic characters", host.getPropertyDescription("Alphabetic"));
    assertNull(host.getPropertyDescription("Any"));
    assertNull(host.getPropertyDescription(null));
    // An unescaped slash would end a JavaScript regex literal; a dot needs no escape here.
    assertTrue(host.characterNeedsEscaping('/'));
    assertFalse(host.characterNeedsEscaping('.'));
  }
}
