// Stand-in for the host: runs a filter-lexer scanner over a file's text; the stand-in consumer records no word, so the id map is empty.
package com.intellij.psi.impl.cache.impl;

import com.intellij.lexer.Lexer;
import com.intellij.psi.impl.cache.impl.id.IdIndexEntry;
import com.intellij.util.indexing.FileContent;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public final class BaseFilterLexerUtil {
  private BaseFilterLexerUtil() {
  }

  public static final class ScanContent {
    public final Map<IdIndexEntry, Integer> idMap;

    public ScanContent(@NotNull Map<IdIndexEntry, Integer> idMap) {
      this.idMap = idMap;
    }
  }

  public static @NotNull ScanContent scanContent(@NotNull FileContent content, @NotNull IdAndToDoScannerBasedOnFilterLexer indexer) {
    Lexer lexer = indexer.createLexer(new OccurrenceConsumer());
    lexer.start(content.getContentAsText());
    while (lexer.getTokenType() != null) lexer.advance();
    return new ScanContent(new HashMap<>());
  }
}
