/*
 * Checks the JavaScript file type that the test factory hands to the registry: its default
 * extension, description and language, and its place among the types compilable to JavaScript. It
 * then checks how a dialect joins and leaves the JavaScript language's dialect list, which
 * language features each dialect option holder reports, and how keyword tokens sit in the
 * identifier-name set.
 */
package com.intellij.lang.javascript;

import org.junit.jupiter.api.BeforeAll;
import com.intellij.lang.javascript.dialects.JS15LanguageDialect;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

/** The JavaScript file type as the file type factory hands it on (behind the licence check), its language and the dialects' language features. */
class JavaScriptFileTypeTest {
  /**
   * register adds the factory only on its first call, so this class and other test classes may
   * each call it in one run without adding it twice.
   */
  @BeforeAll
  static void javaScriptFileTypesBehindTheLicenceCheck() {
    JSFileTypesForTests.register();
  }

  @Test
  void theFactoryRegistersTheJavaScriptFileTypeOfTheJavaScriptLanguage() {
    // Scans every registered file type for a JavaScriptFileType; orElseThrow fails the test if the
    // factory added none, and the identity check then requires the shared INSTANCE.
    FileType type = Arrays.stream(FileTypeRegistry.getInstance().getRegisteredFileTypes())
      .filter(t -> t instanceof JavaScriptFileType).findFirst().orElseThrow();
    assertSame(JavaScriptFileType.INSTANCE, type);
    assertEquals("js", type.getDefaultExtension());
    assertEquals("JavaScript", type.getDescription());
    assertSame(JavascriptLanguage.INSTANCE, JavaScriptFileType.INSTANCE.getLanguage());
    assertTrue(JavaScriptFileType.getFileTypesCompilableToJavaScript().contains(JavaScriptFileType.INSTANCE));
  }

  @Test
  void aDialectIsAKindOfJavaScriptAndListedAmongItsDialects() {
    JS15LanguageDialect dialect = new JS15LanguageDialect();
    assertTrue(dialect.isKindOf(JavascriptLanguage.INSTANCE));
    // Creating the dialect is enough for it to appear in the language's dialect list, with no
    // explicit registration in between.
    assertTrue(JavascriptLanguage.INSTANCE.getDialects().contains(dialect));
    assertSame(DialectOptionHolder.JS_1_5, dialect.getOptionHolder());
    assertTrue(dialect.isAtLeast(dialect));
    // Removing the dialect keeps the shared JavascriptLanguage.INSTANCE from holding this test's
    // instance, and the check after it shows that the removal takes effect at once.
    JavascriptLanguage.INSTANCE.unregisterDialect(dialect);
    assertFalse(JavascriptLanguage.INSTANCE.getDialects().contains(dialect));
  }

  @Test
  void eachDialectHasTheFeaturesOfItsStandard() {
    assertTrue(DialectOptionHolder.ECMA_6.hasFeature(JSLanguageFeature.ARROW_FUNCTIONS));
    assertTrue(DialectOptionHolder.ECMA_6.hasFeature(JSLanguageFeature.CLASSES));
    assertFalse(DialectOptionHolder.ECMA_6.hasFeature(JSLanguageFeature.TYPES));
    // Nashorn reads as ECMAScript 6 but has neither classes nor modules
    assertTrue(DialectOptionHolder.NASHORN.isECMA6);
    assertFalse(DialectOptionHolder.NASHORN.hasFeature(JSLanguageFeature.CLASSES));
    assertFalse(DialectOptionHolder.NASHORN.hasFeature(JSLanguageFeature.IMPORT_DECLARATIONS));
    assertTrue(DialectOptionHolder.NASHORN.hasFeature(JSLanguageFeature.EXPRESSION_CLOSURES));
    // TypeScript has types and visibility modifiers, yet reports isJavaScript as false.
    assertTrue(DialectOptionHolder.TS.hasFeature(JSLanguageFeature.TYPES));
    assertTrue(DialectOptionHolder.TS.hasFeature(JSLanguageFeature.VISIBILITY_MODIFIERS));
    assertFalse(DialectOptionHolder.TS.isJavaScript());
    assertTrue(DialectOptionHolder.JS_1_8.hasFeature(JSLanguageFeature.GENERATOR_EXPRESSIONS));
    assertTrue(DialectOptionHolder.JS_1_8.hasE4XStandard());
    assertFalse(DialectOptionHolder.JS_1_5.hasFeature(JSLanguageFeature.LET_DEFINITIONS));
    // Flow has the other ECMAScript 6 features but not big integers
    assertTrue(DialectOptionHolder.FLOW.hasFeature(JSLanguageFeature.PRIVATE_SHARP_SYNTAX));
    assertFalse(DialectOptionHolder.FLOW.hasFeature(JSLanguageFeature.BIG_INT));
    // ANGULAR2 is flagged as TypeScript but does not report accessors.
    assertTrue(DialectOptionHolder.ANGULAR2.isTypeScript);
    assertFalse(DialectOptionHolder.ANGULAR2.hasFeature(JSLanguageFeature.ACCESSORS));
    assertEquals("Arrow functions", JSLanguageFeature.ARROW_FUNCTIONS.getName());
  }

  @Test
  void keywordTokensAreIdentifierNamesAndKeepTheirKeyword() {
    // The identifier-name set takes keyword tokens such as class as well as plain identifiers, but
    // not punctuation such as a left parenthesis.
    assertTrue(JSKeywordSets.IDENTIFIER_NAMES.contains(JSTokenTypes.IDENTIFIER));
    assertTrue(JSKeywordSets.IDENTIFIER_NAMES.contains(JSTokenTypes.CLASS_KEYWORD));
    assertFalse(JSKeywordSets.IDENTIFIER_NAMES.contains(JSTokenTypes.LPAR));
    assertEquals("instanceof", ((JSKeywordElementType)JSTokenTypes.INSTANCEOF_KEYWORD).getKeyword());
    // A token type's toString puts the language prefix JS: before the token's debug name.
    assertEquals("JS:INSTANCEOF_KEYWORD", JSTokenTypes.INSTANCEOF_KEYWORD.toString());
    assertSame(JavascriptLanguage.INSTANCE, JSTokenTypes.IDENTIFIER.getLanguage());
  }
}
