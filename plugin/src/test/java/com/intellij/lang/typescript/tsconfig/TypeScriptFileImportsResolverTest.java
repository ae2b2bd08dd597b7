/*
 * Checks the fixed order of module extensions an import tries, and the two extension predicates on
 * a handful of inputs.
 */
package com.intellij.lang.typescript.tsconfig;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The module file extensions a TypeScript import may resolve to, and the order they are tried in. */
class TypeScriptFileImportsResolverTest {
  @Test
  void extensionRules() {
    assertArrayEquals(new String[]{".ts", ".tsx", ".d.ts", ".jsx", ".js"}, TypeScriptFileImportsResolver.TYPESCRIPT_AND_JS_EXTENSIONS_FIXED_ORDER);
    assertTrue(TypeScriptFileImportsResolver.hasJsExtension("lib/a.js"));
    assertTrue(TypeScriptFileImportsResolver.hasJsExtension("a.jsx"));
    assertFalse(TypeScriptFileImportsResolver.hasJsExtension("a.d.ts"));
    // The JavaScript check is case-sensitive, so "a.JS" does not count as JavaScript.
    assertFalse(TypeScriptFileImportsResolver.hasJsExtension("a.JS"));
    assertTrue(TypeScriptFileImportsResolver.isTsExtension(".d.ts"));
    // isTsExtension needs the leading dot, and it returns false for null instead of throwing.
    assertFalse(TypeScriptFileImportsResolver.isTsExtension("ts"));
    assertFalse(TypeScriptFileImportsResolver.isTsExtension(".js"));
    assertFalse(TypeScriptFileImportsResolver.isTsExtension(null));
  }
}
