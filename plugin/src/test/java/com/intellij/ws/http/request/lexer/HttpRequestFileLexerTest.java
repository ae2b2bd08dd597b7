/*
 * Runs the HTTP request lexer over small request texts and collects the text of every token of one
 * named type. This checks where message boundaries and message text are recognised.
 */
package com.intellij.ws.http.request.lexer;

import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.lexer.Lexer;
import com.intellij.ws.http.request.HttpRequestLanguage;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** A message's boundary lines are told apart only in a multipart request, and only until the next request. */
class HttpRequestFileLexerTest {
  /**
   * Lexes the whole text from initial state 0 and keeps the text of each token whose type prints
   * as the given name. The loop ends when getTokenType returns null at the end of the input.
   */
  private static List<String> lines(String text, String type) {
    Lexer lexer = LanguageParserDefinitions.INSTANCE.forLanguage(HttpRequestLanguage.INSTANCE).createLexer(null);
    lexer.start(text, 0, text.length(), 0);
    List<String> found = new ArrayList<>();
    for (; lexer.getTokenType() != null; lexer.advance()) {
      if (lexer.getTokenType().toString().equals(type)) found.add(lexer.getTokenText());
    }
    return found;
  }

  @Test
  void boundaryLinesOnlyInAMultipartMessage() {
    // The Content-Type header declares multipart/mixed with boundary X, so --X opens a part and
    // --X-- closes the message.
    String multipart = "POST http://127.0.0.1/up\nContent-Type: multipart/mixed; boundary=X\n\n--X\nA: 1\n\none\ntwo\n--X--\n";
    assertEquals(List.of("--X", "--X--"), lines(multipart, "MESSAGE_BOUNDARY"));
    assertEquals(List.of("one\ntwo"), lines(multipart, "MESSAGE_TEXT"));

    assertEquals(List.of(), lines("POST http://127.0.0.1/up\nContent-Type: text/plain; boundary=X\n\n--X\n", "MESSAGE_BOUNDARY"));
    // After ### the next request has no multipart type, so its --X line yields no boundary, and
    // only the first request's two boundaries are found.
    assertEquals(List.of("--X", "--X--"), lines(multipart + "###\nPOST http://127.0.0.1/up\n\n--X\n", "MESSAGE_BOUNDARY"));
  }
}
