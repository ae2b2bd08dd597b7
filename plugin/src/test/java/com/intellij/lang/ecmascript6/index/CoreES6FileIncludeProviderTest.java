/*
 * Calls the include provider's static helpers directly. buildFileIncludeInfo turns quoted import
 * paths into index entries, preProcessPath normalizes one path, and checkTextHasFromKeyword scans
 * file text for a from keyword. The content helper supplies text only.
 */
package com.intellij.lang.ecmascript6.index;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.include.FileIncludeInfo;
import com.intellij.psi.impl.include.FileIncludeProvider;
import com.intellij.util.indexing.FileContent;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;

import static org.junit.jupiter.api.Assertions.*;

/** The include index entries ES6 and TypeScript files give for the paths they import, and the "from" scan that decides which ES6 files are read. */
class CoreES6FileIncludeProviderTest {
  @Test
  void includeInfosNamePathsAfterTheirLastSegment() {
    // The descriptor registers the provider with the host's include index.
    assertNotNull(ExtensionPointName.<FileIncludeProvider>create("com.intellij.include.provider").findExtension(ES6FileIncludeProvider.class));
    // A LinkedHashSet keeps insertion order, so infos[i] matches the i-th path.
    FileIncludeInfo[] infos = ES6FileIncludeProvider.buildFileIncludeInfo(
      new LinkedHashSet<>(Arrays.asList("'./lib/util/'", "\"..\\a\\b\"", "util")));
    assertEquals(3, infos.length);
    // Quotes and the one trailing slash are removed; the file name is the last segment.
    assertEquals("./lib/util", infos[0].path);
    assertEquals("util", infos[0].fileName);
    // Backslashes become forward slashes before the last segment "b" is taken.
    assertEquals("../a/b", infos[1].path);
    assertEquals("b", infos[1].fileName);
    assertEquals("util", infos[2].path);
    assertEquals("util", infos[2].fileName);
    // No paths give the shared EMPTY array itself, not a new one.
    assertSame(FileIncludeInfo.EMPTY, ES6FileIncludeProvider.buildFileIncludeInfo(Collections.emptySet()));
  }

  @Test
  void onlyOneTrailingSlashIsTrimmed() {
    // From 'a//' the quotes are removed along with one of the two slashes.
    assertEquals("a/", ES6FileIncludeProvider.preProcessPath("'a//'"));
    assertEquals("a/b", ES6FileIncludeProvider.preProcessPath("a\\b\\"));
  }

  @Test
  void fromMustStandBetweenWhitespace() {
    assertTrue(ES6FileIncludeProvider.checkTextHasFromKeyword(content("import x from 'y'")));
    assertTrue(ES6FileIncludeProvider.checkTextHasFromKeyword(content(" from x")));
    assertTrue(ES6FileIncludeProvider.checkTextHasFromKeyword(content("export *\tfrom\n'y'")));
    assertFalse(ES6FileIncludeProvider.checkTextHasFromKeyword(content("from x")));
    // Spaces on both sides with nothing after still do not count.
    assertFalse(ES6FileIncludeProvider.checkTextHasFromKeyword(content(" from ")));
    // In afrom and from_b the letters are part of longer words.
    assertFalse(ES6FileIncludeProvider.checkTextHasFromKeyword(content("var x = afrom(y); from_b")));
  }

  private static FileContent content(String text) {
    return new FileContent() {
      @NotNull
      @Override
      public PsiFile getPsiFile() {
        // Throws, so the scan can pass only by reading the text.
        throw new UnsupportedOperationException();
      }

      @NotNull
      @Override
      public CharSequence getContentAsText() {
        return text;
      }
    };
  }
}
