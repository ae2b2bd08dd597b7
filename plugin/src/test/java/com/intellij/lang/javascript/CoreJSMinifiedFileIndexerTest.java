package com.intellij.lang.javascript;

import org.junit.jupiter.api.BeforeAll;
import com.intellij.lang.javascript.index.JSFileIndexerFactory;
import com.intellij.lang.javascript.index.JSMinifiedFileIndexer;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

/** The minified-file check of the JavaScript index as the descriptor registers its indexer factory. */
class CoreJSMinifiedFileIndexerTest {
  @BeforeAll
  static void javaScriptFileTypesBehindTheLicenceCheck() {
    JSFileTypesForTests.register();
  }

  @Test
  void registeredMinifiedIndexerFactoryIsFoundUnderItsPoint() {
    assertTrue(Arrays.stream(JSFileIndexerFactory.EP_NAME.getExtensions()).anyMatch(f -> f instanceof JSMinifiedFileIndexer.Factory));
  }

  @Test
  void nameMarkersDecideForJavaScriptFilesOnlyAndMinWinsOverDev() {
    assertTrue(JSMinifiedFileIndexer.isMinifiedFile("lib.min.js", "var a=1;"));
    assertTrue(JSMinifiedFileIndexer.isMinifiedFile("lib.min.dev.js", ""));
    assertFalse(JSMinifiedFileIndexer.isMinifiedFile("lib.dev.js", "var a=1;"));
    // the type comes from the extension: a minified name of another language is never minified JavaScript
    assertFalse(JSMinifiedFileIndexer.isMinifiedFile("lib.min.css", "a{b:c}"));
    assertFalse(JSMinifiedFileIndexer.isMinifiedFile("lib.min.ts", "let a=1;"));
  }
}
