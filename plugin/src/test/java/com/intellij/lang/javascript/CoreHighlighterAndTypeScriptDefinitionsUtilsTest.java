/*
 * Checks the highlighters that the registered factories give plain JavaScript and Flow, and the
 * static helpers of TypeScriptDefinitionsUtils for @types typings. One helper picks a typings
 * version for a package.json dependency version; others map package names into and out of the
 * @types scope. The three SemVer constants are the candidate typings versions. getMatchedVersion
 * returns one of those same instances or null, which is why the assertions compare by identity.
 */
package com.intellij.lang.javascript;

import com.intellij.lang.javascript.dialects.ECMA6SyntaxHighlighterFactory;
import com.intellij.lang.javascript.highlighting.JSHighlighter;
import com.intellij.lang.javascript.library.typings.TypeScriptDefinitionsUtils;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory;
import com.intellij.util.text.SemVer;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Syntax highlighting of the JavaScript dialects as the descriptor registers it, and the auto-install of @types
 * typings: which typings version fits a package.json dependency version, and typings package names.
 */
class CoreHighlighterAndTypeScriptDefinitionsUtilsTest {
  /**
   * Parsed once, so a match can be checked with assertSame against these instances.
   */
  private static final SemVer V210 = SemVer.parseFromText("2.1.0");
  private static final SemVer V230 = SemVer.parseFromText("2.3.0");
  private static final SemVer V300 = SemVer.parseFromText("3.0.0");

  @Test
  void registeredFactoriesGivePlainJavaScriptItsHighlighterAndFlowTheEcmaScript6One() {
    // The factory lookup gets no project and no file, so only the language decides which
    // highlighter comes back.
    SyntaxHighlighter js = SyntaxHighlighterFactory.getSyntaxHighlighter(JavascriptLanguage.INSTANCE, null, null);
    assertInstanceOf(JSHighlighter.class, js);
    // without a project or file the default dialect is used, which is no ECMAScript 6 dialect
    assertFalse(js instanceof ECMA6SyntaxHighlighterFactory.ECMA6SyntaxHighlighter);
    assertInstanceOf(ECMA6SyntaxHighlighterFactory.ECMA6SyntaxHighlighter.class,
                     SyntaxHighlighterFactory.getSyntaxHighlighter(JavaScriptSupportLoader.FLOW_JS, null, null));
    // The function keyword maps to exactly one attribute key, the JavaScript keyword colour.
    assertArrayEquals(new TextAttributesKey[]{JSHighlighter.JS_KEYWORD}, js.getTokenHighlights(JSTokenTypes.FUNCTION_KEYWORD));
  }

  @Test
  void dependencyVersionPicksTheTypingsVersionOfTheSameMinor() {
    // "^2.3.1" loses its caret to 2.3.1, and 2.3.0 is the only candidate with the same major and
    // minor, so it wins over 2.1.0 and 3.0.0.
    assertSame(V230, TypeScriptDefinitionsUtils.getMatchedVersion("^2.3.1", List.of(V210, V230, V300)));
  }

  @Test
  void matchFallsBackToSameMajorThenToNothingAndUnparseableVersionTakesTheFirst() {
    // no 2.9.x: the first 2.x version
    assertSame(V210, TypeScriptDefinitionsUtils.getMatchedVersion("2.9.9", List.of(V210, V230, V300)));
    // no 4.x at all
    assertNull(TypeScriptDefinitionsUtils.getMatchedVersion("~4.0.0", List.of(V210, V230, V300)));
    // "latest" does not parse as a version, so the first candidate in list order is taken: 3.0.0
    // here, even though 2.1.0 follows it.
    assertSame(V300, TypeScriptDefinitionsUtils.getMatchedVersion("latest", List.of(V300, V210)));
    // With no candidates there is no first one to take, so the result is null.
    assertNull(TypeScriptDefinitionsUtils.getMatchedVersion("latest", List.of()));
  }

  @Test
  void rangePrefixIsDroppedOnceAndEmptyVersionGivesNone() {
    // One leading caret is removed before parsing; the plain "1.2.3" on the next line parses the
    // same.
    assertEquals("1.2.3", TypeScriptDefinitionsUtils.parseVersionFromPackageJson("^1.2.3").getParsedVersion());
    assertEquals("1.2.3", TypeScriptDefinitionsUtils.parseVersionFromPackageJson("1.2.3").getParsedVersion());
    // A ">=" range prefix is not stripped, so the text does not parse and the result is null, as
    // for empty or null input.
    assertNull(TypeScriptDefinitionsUtils.parseVersionFromPackageJson(">=1.2.3"));
    assertNull(TypeScriptDefinitionsUtils.parseVersionFromPackageJson(""));
    assertNull(TypeScriptDefinitionsUtils.parseVersionFromPackageJson(null));
  }

  @Test
  void typingsPackageNamesGoBothWaysAndAreIdempotent() {
    assertEquals("@types/lodash", TypeScriptDefinitionsUtils.getTypingsPackageName("lodash"));
    // A name already in the @types scope comes back unchanged rather than gaining a second prefix.
    assertEquals("@types/lodash", TypeScriptDefinitionsUtils.getTypingsPackageName("@types/lodash"));
    assertEquals("lodash", TypeScriptDefinitionsUtils.getSourcePackageName("@types/lodash"));
    // A name outside the scope comes back unchanged as its own source package name.
    assertEquals("lodash", TypeScriptDefinitionsUtils.getSourcePackageName("lodash"));
    assertTrue(TypeScriptDefinitionsUtils.isTypingsPackage("@types/node"));
    // Only the "@types/" prefix with the at sign marks a typings package.
    assertFalse(TypeScriptDefinitionsUtils.isTypingsPackage("types/node"));
  }
}
