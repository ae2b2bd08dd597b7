/*
 * Checks the JavaScript core once the test file-type factory is registered. File names map to the
 * dialect file types and languages, and dialect languages form kind-of chains. The named type
 * factory builds primitive and qualified types that keep their text, and union creation depends on
 * whether the type source is TypeScript. ActionScript integer type names read as Number.
 */
package com.intellij.lang.javascript;

import org.junit.jupiter.api.BeforeAll;
import com.intellij.lang.ecmascript6.ES6FileType;
import com.intellij.lang.ecmascript6.JSXHarmonyFileType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSArrayTypeImpl;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeFactory;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.fileTypes.UnknownFileType;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The JavaScript language core as the descriptor joins it: dialect file types, and types built by the type factories. */
class JavaScriptCoreTest {
  /**
   * Every file-name lookup below depends on these file types, so they are registered once before
   * any test runs.
   */
  @BeforeAll
  static void javaScriptFileTypesBehindTheLicenceCheck() {
    JSFileTypesForTests.register();
  }

  /**
   * The cast assumes a language file type. UnknownFileType is not a LanguageFileType, so an
   * unknown name would throw ClassCastException here instead of failing an assertion; that is why
   * the unknown-name check below calls the registry directly.
   */
  private static LanguageFileType typeOf(String fileName) {
    return (LanguageFileType)FileTypeRegistry.getInstance().getFileTypeByFileName(fileName);
  }

  @Test
  void eachDialectFileIsRecognisedByItsExtensionAndCarriesItsDialect() {
    assertSame(TypeScriptFileType.INSTANCE, typeOf("main.ts"));
    assertSame(JavaScriptSupportLoader.TYPESCRIPT, typeOf("main.ts").getLanguage());
    // tsx, jsx and es6 appear in none of the factory's extension strings; those file types are
    // consumed without extensions, so their default extensions decide the match.
    assertSame(JavaScriptSupportLoader.TYPESCRIPT_JSX, typeOf("App.tsx").getLanguage());
    assertSame(JSXHarmonyFileType.INSTANCE, typeOf("App.jsx"));
    assertSame(JavaScriptSupportLoader.FLOW_JS, typeOf("lib.js.flow").getLanguage());
    // The as extension belongs to the ActionScript file type, whose language is ECMA_SCRIPT_L4.
    assertSame(JavaScriptSupportLoader.ECMA_SCRIPT_L4, typeOf("Main.as").getLanguage());
    assertSame(ES6FileType.INSTANCE, typeOf("mod.es6"));
    assertSame(JavaScriptFileType.INSTANCE, typeOf("plain.js"));
    assertSame(UnknownFileType.INSTANCE, FileTypeRegistry.getInstance().getFileTypeByFileName("notes.tsq"));
    // TypeScript JSX is a kind of TypeScript, Flow a kind of ECMAScript 6
    assertTrue(JavaScriptSupportLoader.TYPESCRIPT_JSX.isKindOf(JavaScriptSupportLoader.TYPESCRIPT));
    assertTrue(JavaScriptSupportLoader.FLOW_JS.isKindOf(JavaScriptSupportLoader.ECMA_SCRIPT_6));
  }

  @Test
  void namedTypesAreBuiltFromTheirTextAndKeepIt() {
    // The text string yields the primitive JSStringType rather than a general named type, while a
    // qualified name such as a.Foo keeps its text as written.
    JSType string = JSNamedTypeFactory.createType("string", JSTypeSource.EMPTY_TS, JSContext.INSTANCE);
    assertInstanceOf(JSStringType.class, string);
    assertEquals("a.Foo", JSNamedTypeFactory.createType("a.Foo", JSTypeSource.EMPTY_TS, JSContext.INSTANCE).getTypeText());
    assertEquals("string[]", new JSArrayTypeImpl(string, JSTypeSource.EMPTY_TS).getTypeText());
    assertTrue(string.isEquivalentTo(JSNamedTypeFactory.createType("string", JSTypeSource.EMPTY_TS, JSContext.INSTANCE), null));
    assertFalse(string.isEquivalentTo(JSNamedTypeFactory.createType("number", JSTypeSource.EMPTY_TS, JSContext.INSTANCE), null));
  }

  @Test
  void anyAbsorbsATypeScriptUnionButNotAJavaScriptOne() {
    JSType string = JSNamedTypeFactory.createType("string", JSTypeSource.EMPTY_TS, JSContext.INSTANCE);
    JSType number = JSNamedTypeFactory.createType("number", JSTypeSource.EMPTY_TS, JSContext.INSTANCE);
    // Here string then number gives the text string|number, the members joined by a bar.
    assertEquals("string|number", JSCompositeTypeFactory.createUnionType(JSTypeSource.EMPTY_TS, string, number).getTypeText());
    JSType any = JSAnyType.get(JSTypeSource.EMPTY_TS);
    // With the TypeScript source EMPTY_TS, any swallows the whole union; with the plain EMPTY
    // source, the same members do not produce JSAnyType.
    assertInstanceOf(JSAnyType.class, JSCompositeTypeFactory.createUnionType(JSTypeSource.EMPTY_TS, string, any));
    assertFalse(JSCompositeTypeFactory.createUnionType(JSTypeSource.EMPTY, string, any) instanceof JSAnyType);
    // a single member is the member itself
    assertSame(string, JSCompositeTypeFactory.createUnionType(JSTypeSource.EMPTY_TS, string));
  }

  @Test
  void actionScriptNumericTypesReadAsNumber() {
    // int and uint both become Number, while a name with no ActionScript-specific meaning, such as
    // String, comes back unchanged.
    assertEquals("Number", JSTypeUtils.transformActionScriptSpecificTypesIntoEcma("uint"));
    assertEquals("Number", JSTypeUtils.transformActionScriptSpecificTypesIntoEcma("int"));
    assertEquals("String", JSTypeUtils.transformActionScriptSpecificTypesIntoEcma("String"));
  }
}
