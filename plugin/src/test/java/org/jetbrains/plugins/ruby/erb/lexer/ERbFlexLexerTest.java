/*
 * Runs the ERb lexer over templates and compares the token stream as "TYPE text" strings. The
 * helper `lex` starts the lexer in its initial state over the whole text and also checks that the
 * tokens tile the text exactly. One test covers Rails scriptlets, expressions, comments, raw
 * expressions and the trailing "-%>". The other covers a GraphQL block, a leading "<%-" and a
 * comment that spans a line break.
 */
package org.jetbrains.plugins.ruby.erb.lexer;

import com.intellij.psi.tree.IElementType;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ERbFlexLexerTest {
  /**
   * Collects one entry per token until advance returns null. Each token must start where the
   * previous one ended, and the last must end at the text's length, so gaps, overlaps and unlexed
   * tails all fail.
   */
  private static List<String> lex(String text) throws IOException {
    _ERbFlexLexer lexer = new _ERbFlexLexer(null);
    lexer.reset(text, 0, text.length(), _ERbFlexLexer.YYINITIAL);
    List<String> tokens = new ArrayList<>();
    int end = 0;
    IElementType type;
    while ((type = lexer.advance()) != null) {
      assertEquals(end, lexer.getTokenStart(), "tokens cover the text without gaps");
      end = lexer.getTokenEnd();
      tokens.add(type + " " + text.substring(lexer.getTokenStart(), end));
    }
    assertEquals(text.length(), end);
    return tokens;
  }

  @Test
  void railsTemplate() throws IOException {
    // Expected split: "-%>" yields OMIT_NEW_LINE before the scriptlet end, "<%==" opens a raw
    // expression that closes with the ordinary expression end, and the Ruby code tokens keep their
    // surrounding spaces.
    String template = "<ul>\n<% @users.each do |user| -%>\n  <li><%= user.name %></li>\n<% end %>\n</ul>\n<%# TODO: paginate %><%== raw_html %>";
    assertEquals(List.of(
      "TEMPLATE_CHARACTERS_IN_RHTML <ul>\n",
      "ERB_SCRIPTLET_START <%",
      "RUBY_CODE_CHARACTERS  @users.each do |user| ",
      "OMIT_NEW_LINE -",
      "ERB_SCRIPTLET_END %>",
      "TEMPLATE_CHARACTERS_IN_RHTML \n  <li>",
      "ERB_EXPRESSION_START <%=",
      "RUBY_CODE_CHARACTERS  user.name ",
      "ERB_EXPRESSION_END %>",
      "TEMPLATE_CHARACTERS_IN_RHTML </li>\n",
      "ERB_SCRIPTLET_START <%",
      "RUBY_CODE_CHARACTERS  end ",
      "ERB_SCRIPTLET_END %>",
      "TEMPLATE_CHARACTERS_IN_RHTML \n</ul>\n",
      "ERB_COMMENT_START <%#",
      "ERB_COMMENT_CHARACTERS  TODO: paginate ",
      "ERB_COMMENT_END %>",
      "ERB_RAW_EXPRESSION_START <%==",
      "RUBY_CODE_CHARACTERS  raw_html ",
      "ERB_EXPRESSION_END %>"), lex(template));
  }

  @Test
  void graphqlBlockLeadingTrimAndMultiLineComment() throws IOException {
    // The whole GraphQL body, newlines included, is one block token. With "<%-" the OMIT_NEW_LINE
    // comes right after the scriptlet start. A newline inside a comment becomes ERB_COMMENT_EOL,
    // which splits the comment characters in two.
    assertEquals(List.of(
      "ERB_GRAPHQL_START <%graphql",
      "GRAPHQL_TEMPLATE_BLOCK \n  fragment User on User { name }\n",
      "ERB_GRAPHQL_END %>",
      "ERB_SCRIPTLET_START <%",
      "OMIT_NEW_LINE -",
      "RUBY_CODE_CHARACTERS  x ",
      "ERB_SCRIPTLET_END %>",
      "ERB_COMMENT_START <%#",
      "ERB_COMMENT_CHARACTERS  a",
      "ERB_COMMENT_EOL \n",
      "ERB_COMMENT_CHARACTERS  b ",
      "ERB_COMMENT_END %>"), lex("<%graphql\n  fragment User on User { name }\n%><%- x %><%# a\n b %>"));
  }
}
