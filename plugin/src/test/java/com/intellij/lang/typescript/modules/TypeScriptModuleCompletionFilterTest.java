/*
 * Builds PSI objects as dynamic proxies that answer named methods from name and value pairs, then
 * feeds file and folder proxies to the filters that decide what module path completion offers: one
 * given explicit extensions and wildcard suffixes, the one createFileFilter picks for a literal or
 * an import, and the module file reference set's filter without a config. It also checks which
 * extensions a config yields depending on allowJs.
 */
package com.intellij.lang.typescript.modules;

import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.typescript.modules.resolver.TypeScriptFileReferenceContext;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * What the completion of a TypeScript module path offers: type declaration files only where the filter keeps them,
 * files by the config's extensions or by a wildcard module's suffix, folders always.
 */
class TypeScriptModuleCompletionFilterTest {
  @SuppressWarnings("unchecked")
  private static <T> T psi(Class<T> type, Object... answers) {
    Map<String, Object> byName = new HashMap<>();
    // answers holds a method name and its value in turn, e.g. "getName", "a.ts", so its length
    // must be even.
    for (int i = 0; i < answers.length; i += 2) byName.put((String)answers[i], answers[i + 1]);
    // Only a PsiFile or PsiDirectory type that is not already a PsiFileSystemItem gets that
    // interface added, which keeps the casts in file and directory valid; any other type is
    // proxied as itself alone.
    Class<?>[] types = PsiFileSystemItem.class.isAssignableFrom(type) || !PsiFile.class.isAssignableFrom(type) && type != PsiDirectory.class
                       ? new Class<?>[]{type} : new Class<?>[]{type, PsiFileSystemItem.class};
    return (T)Proxy.newProxyInstance(type.getClassLoader(), types, (proxy, method, args) -> {
      // Named answers are checked first, so a test can override even isValid or getOriginalFile.
      if (byName.containsKey(method.getName())) return byName.get(method.getName());
      switch (method.getName()) {
        // Identity equality and hash keep each proxy distinct in sets and maps.
        case "equals": return proxy == args[0];
        case "hashCode": return System.identityHashCode(proxy);
        case "getOriginalFile": return proxy;
        case "isValid": return true;
      }
      // Every other method yields false when it returns boolean, since a primitive boolean cannot
      // take null; all other return types get null.
      return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
    });
  }

  private static PsiFileSystemItem file(String name) {
    return (PsiFileSystemItem)psi(PsiFile.class, "getName", name);
  }

  private static PsiFileSystemItem directory(String name) {
    return (PsiFileSystemItem)psi(PsiDirectory.class, "getName", name);
  }

  @Test
  void filterTakesTheConfigExtensionsAndWildcardSuffixesAndKeepsTypeFiles() {
    // The first argument is null; the file list mixes .ts and .d.ts, and .svg comes only from the
    // wildcard suffix list, so icon.svg passes through it while a.css matches neither and is
    // rejected.
    Condition<PsiFileSystemItem> filter =
      new TypeScriptFileReferenceCompletionFilter(null, new String[]{".ts", ".d.ts"}, List.of(".svg"));
    assertTrue(filter.value(file("a.ts")));
    assertTrue(filter.value(file("a.d.ts")));
    assertTrue(filter.value(file("icon.svg")));
    assertFalse(filter.value(file("a.css")));
    assertTrue(filter.value(directory("lib")));
  }

  @Test
  void literalsKeepTypeFilesWhileImportsWithModuleTextLeaveThemOut() {
    Condition<PsiFileSystemItem> literal = TypeScriptFileReferenceCompletionFilter.createFileFilter(psi(JSLiteralExpression.class), null);
    assertTrue(literal.value(file("a.d.ts")));
    assertTrue(literal.value(file("a.css")));

    // getImportModuleText answers a quoted relative path, so this import has module text and the
    // filter it gets drops .d.ts files while still keeping .ts files.
    PsiElement importWithText = psi(ES6ImportDeclaration.class, "getImportModuleText", "'./a'");
    Condition<PsiFileSystemItem> imports = TypeScriptFileReferenceCompletionFilter.createFileFilter(importWithText, null);
    assertFalse(imports.value(file("a.d.ts")));
    assertTrue(imports.value(file("a.ts")));

    // With no element at all the filter keeps declaration files, as for the literal.
    assertTrue(TypeScriptFileReferenceCompletionFilter.createFileFilter(null, null).value(file("a.d.ts")));
  }

  @Test
  void javaScriptExtensionsCountOnlyWhereTheConfigAllowsJavaScript() {
    // Each config proxy answers only allowJs; every other boolean it is asked reads false and
    // other values null.
    List<String> tsOnly = List.of(TypeScriptFileReferenceContext.getTypeScriptExtensionsWithDot(psi(TypeScriptConfig.class, "allowJs", false)));
    List<String> withJs = List.of(TypeScriptFileReferenceContext.getTypeScriptExtensionsWithDot(psi(TypeScriptConfig.class, "allowJs", true)));
    assertTrue(tsOnly.contains(".ts"));
    assertFalse(tsOnly.contains(".js"));
    assertTrue(withJs.contains(".ts"));
    assertTrue(withJs.contains(".js"));
  }

  @Test
  void moduleSetFilterWithoutConfigTakesEveryKnownExtensionByTheLastDot() {
    PsiFile containing = psi(PsiFile.class, "getName", "main.ts");
    PsiElement host = psi(JSLiteralExpression.class, "getContainingFile", containing);
    Condition<PsiFileSystemItem> filter = TypeScriptModuleFileReferenceSet.createFileFilter(host, null);
    // util.TS passes despite its upper-case extension, and types.d.ts passes by its last dot, .ts,
    // with no config supplying extensions.
    assertTrue(filter.value(file("util.TS")));
    assertTrue(filter.value(file("types.d.ts")));
    assertFalse(filter.value(file("style.css")));
    assertTrue(filter.value(directory("src")));

    PsiElement importWithText = psi(ES6ImportDeclaration.class, "getImportModuleText", "'./a'");
    assertFalse(TypeScriptModuleFileReferenceSet.createFileFilter(importWithText, null).value(file("a.d.ts")));
  }
}
