/*
 * Checks how JavaScript editing support behaves when it is reached through the host's extension
 * registries. It covers the names validator found for the JavaScript language and the static name
 * checks beside it, the JavaScript code-style settings provider, and the usage-type provider used
 * by Find Usages. Page records what the provider asks a settings page to show, so a test can
 * inspect those lists after the call returns. element builds proxy PSI elements whose boolean
 * methods answer from a list of names. The tests share no state.
 */
package com.intellij.lang.javascript.refactoring;

import com.intellij.lang.LanguageNamesValidation;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.findUsages.JSUsageTypeProvider;
import com.intellij.lang.javascript.formatter.JSLanguageCodeStyleSettingsProvider;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.refactoring.NamesValidator;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiElement;
import com.intellij.psi.codeStyle.CodeStyleSettingsCustomizable;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.codeStyle.CustomCodeStyleSettings;
import com.intellij.psi.codeStyle.LanguageCodeStyleSettingsProvider;
import com.intellij.psi.codeStyle.LanguageCodeStyleSettingsProvider.SettingsType;
import com.intellij.usages.impl.rules.UsageType;
import com.intellij.usages.impl.rules.UsageTypeProvider;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Editing and refactoring of JavaScript, as the descriptor joins it. */
class EditingNamesValidatorCodeStyleAndUsageTypeTest {
  @Test
  void theJavaScriptNamesValidatorTellsIdentifiersFromReservedWordsInAOneWordName() {
    // The validator comes from the language lookup, so this checks the registration as well as the
    // class; a null result would fail the instance check.
    NamesValidator validator = LanguageNamesValidation.INSTANCE.forLanguage(JavascriptLanguage.INSTANCE);
    assertInstanceOf(BasicJavascriptNamesValidator.class, validator);
    assertTrue(validator.isIdentifier("foo", null));
    assertTrue(validator.isIdentifier("$el_1", null));
    // contextual keywords may name a variable, reserved words may not
    assertTrue(validator.isIdentifier("of", null));
    // A reserved word is refused as an identifier but reported as a keyword, so both methods are
    // checked on the same word.
    assertFalse(validator.isIdentifier("class", null));
    assertTrue(validator.isKeyword("class", null));
    assertFalse(validator.isKeyword("foo", null));
    // one token and nothing more
    assertFalse(validator.isIdentifier("a b", null));
    assertFalse(validator.isIdentifier("a.b", null));
    assertFalse(validator.isIdentifier("1a", null));
    // The empty string is refused just like any text that is not a single token.
    assertFalse(validator.isIdentifier("", null));
  }

  @Test
  void propertyAndTypeNamesAcceptKeywordsAndTheAnyType() {
    // after a dot any keyword is a name: o.delete()
    assertTrue(BasicJavascriptNamesValidator.isIdentifierName("delete"));
    // The hyphen makes more than one token, so even the looser property-name rule refuses it.
    assertFalse(BasicJavascriptNamesValidator.isIdentifierName("a-b"));
    // "*" counts as an unqualified type like a plain name, while a dotted name does not.
    assertTrue(JSNamesValidation.isUnqualifiedType("*"));
    assertTrue(JSNamesValidation.isUnqualifiedType("Foo"));
    assertFalse(JSNamesValidation.isUnqualifiedType("a.Foo"));
  }

  /** Remembers what a code-style page is told to show. */
  private static final class Page implements CodeStyleSettingsCustomizable {
    /**
     * Gathers option names across every showStandardOptions call, in call order.
     */
    final List<String> standard = new ArrayList<>();
    /**
     * Field names only; the new titles are not kept.
     */
    final List<String> renamed = new ArrayList<>();
    /**
     * Field name to group name; the group may be null.
     */
    final Map<String, String> customGroups = new HashMap<>();
    /**
     * Keeps the options array exactly as passed, so it can later be compared element by element.
     */
    final Map<String, Object[]> customChoices = new HashMap<>();

    @Override
    public void showStandardOptions(String @NotNull ... optionNames) {
      standard.addAll(Arrays.asList(optionNames));
    }

    @Override
    public void showCustomOption(@NotNull Class<? extends CustomCodeStyleSettings> settingsClass, @NotNull String fieldName,
                                 @NotNull String title, @Nullable String groupName, Object @NotNull ... options) {
      // Every custom option on the JavaScript page must live in JSCodeStyleSettings; any other
      // class fails the test from inside the provider's call.
      assertSame(JSCodeStyleSettings.class, settingsClass);
      customGroups.put(fieldName, groupName);
      customChoices.put(fieldName, options);
    }

    @Override
    public void renameStandardOption(@NotNull String fieldName, @NotNull String newTitle) {
      renamed.add(fieldName);
    }
  }

  /**
   * Matches the language by identity, and orElseThrow fails the calling test when no provider is
   * registered for JavaScript.
   */
  private static LanguageCodeStyleSettingsProvider javaScriptPage() {
    return LanguageCodeStyleSettingsProvider.EP_NAME.getExtensionList().stream()
      .filter(provider -> provider.getLanguage() == JavascriptLanguage.INSTANCE).findFirst().orElseThrow();
  }

  @Test
  void theJavaScriptCodeStylePageSetsItsDefaultsAndANarrowWrappingPreview() {
    LanguageCodeStyleSettingsProvider provider = javaScriptPage();
    assertInstanceOf(JSLanguageCodeStyleSettingsProvider.class, provider);
    CommonCodeStyleSettings defaults = provider.getDefaultCommonSettings();
    assertEquals(4, defaults.getIndentOptions().CONTINUATION_INDENT_SIZE);
    assertFalse(defaults.LINE_COMMENT_AT_FIRST_COLUMN);
    assertTrue(defaults.LINE_COMMENT_ADD_SPACE);
    // The margin of 40 applies only to the wrapping preview, so the preview code wraps early; the
    // indent tab uses another value.
    assertEquals(40, provider.getRightMargin(SettingsType.WRAPPING_AND_BRACES_SETTINGS));
    assertNotEquals(40, provider.getRightMargin(SettingsType.INDENT_SETTINGS));
  }

  @Test
  void spacingRenamesOnlyOptionsItShowsAndWrapFieldsGetTheWrapChoices() {
    Page spacing = new Page();
    javaScriptPage().customizeSettings(spacing, SettingsType.SPACING_SETTINGS);
    // The rename list must be non-empty and a subset of the shown options, so renaming an option
    // the page never shows fails, with the renamed names as the message.
    assertFalse(spacing.renamed.isEmpty());
    assertTrue(spacing.standard.containsAll(spacing.renamed), spacing.renamed.toString());
    // The type colon goes under the provider's own flow category, while the property colon goes
    // under the platform's shared group of other spaces.
    assertEquals(JSLanguageCodeStyleSettingsProvider.FLOW_CATEGORY_NAME, spacing.customGroups.get("SPACE_BEFORE_TYPE_COLON"));
    assertEquals(CodeStyleSettingsCustomizable.SPACES_OTHER, spacing.customGroups.get("SPACE_BEFORE_PROPERTY_COLON"));

    Page wrapping = new Page();
    javaScriptPage().customizeSettings(wrapping, SettingsType.WRAPPING_AND_BRACES_SETTINGS);
    for (String field : List.of("OBJECT_LITERAL_WRAP", "IMPORTS_WRAP", "VAR_DECLARATION_WRAP")) {
      // Each wrap field must receive exactly two arrays, the labels first and then the values.
      assertArrayEquals(new Object[]{CodeStyleSettingsCustomizable.WRAP_OPTIONS, CodeStyleSettingsCustomizable.WRAP_VALUES},
                        wrapping.customChoices.get(field), field);
    }
    // a tab the page has no options for shows nothing
    Page other = new Page();
    // LANGUAGE_SPECIFIC gets no options from this provider, so all three recordings must stay
    // empty.
    javaScriptPage().customizeSettings(other, SettingsType.LANGUAGE_SPECIFIC);
    assertTrue(other.standard.isEmpty() && other.customGroups.isEmpty() && other.renamed.isEmpty());
  }

  /** A PSI element of the interface that answers only the named boolean methods (true) and has no parent. */
  private static <T extends PsiElement> T element(Class<T> type, String... trueMethods) {
    // Boolean methods return true only when their name is listed; every other method returns null,
    // so getParent gives no parent. A method with another primitive return type would throw when
    // Java unboxes that null.
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) ->
      method.getReturnType() == boolean.class ? Arrays.asList(trueMethods).contains(method.getName()) : null));
  }

  @Test
  void findUsagesGroupsImportsAndQuotedStringsAndLeavesOtherElementsToOthers() {
    // The provider is picked by class from all registered usage-type providers, so the test also
    // covers its registration.
    UsageTypeProvider provider = ExtensionPointName.<UsageTypeProvider>create("com.intellij.usageTypeProvider").getExtensionList()
      .stream().filter(JSUsageTypeProvider.class::isInstance).findFirst().orElseThrow();
    // An import specifier with no boolean answers set to true maps to the platform's class-import
    // type.
    assertSame(UsageType.CLASS_IMPORT, provider.getUsageType(element(ES6ImportSpecifier.class)));
    // Only isQuotedLiteral answers true, which is enough for the string-literal usage type.
    assertSame(JSUsageTypeProvider.STRING_LITERAL, provider.getUsageType(element(JSLiteralExpression.class, "isQuotedLiteral")));
    assertEquals("Usage in string literal", JSUsageTypeProvider.STRING_LITERAL.toString());
    // an unquoted literal is no reference either
    assertNull(provider.getUsageType(element(JSLiteralExpression.class)));
  }
}
