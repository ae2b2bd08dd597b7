/*
 * Declares the token types of ERB templates as IElementType constants that have no language set.
 * Interface fields are implicitly static and final, so each token type exists once and tokens can
 * be compared by identity. The first group covers template text, embedded Ruby code, GraphQL
 * blocks, newline omission and lexer errors.
 */
package org.jetbrains.plugins.ruby.erb.psi;

import com.intellij.psi.tree.IElementType;

/**
 * Token types of ERB templates, as the ERB lexer returns them.
 */
public interface ERbTokenTypes {
  IElementType TEMPLATE_CHARACTERS_IN_RHTML = new IElementType("TEMPLATE_CHARACTERS_IN_RHTML", null);
  IElementType RUBY_CODE_CHARACTERS = new IElementType("RUBY_CODE_CHARACTERS", null);
  IElementType GRAPHQL_TEMPLATE_BLOCK = new IElementType("GRAPHQL_TEMPLATE_BLOCK", null);
  IElementType OMIT_NEW_LINE = new IElementType("OMIT_NEW_LINE", null);
  IElementType FLEX_ERROR = new IElementType("FLEX_ERROR", null);

  /**
   * The second group covers the delimiters of scriptlets, expressions, raw expressions, comments
   * and GraphQL sections, and the parts inside comments.
   */
  IElementType ERB_SCRIPTLET_START = new IElementType("ERB_SCRIPTLET_START", null);
  IElementType ERB_SCRIPTLET_END = new IElementType("ERB_SCRIPTLET_END", null);
  IElementType ERB_EXPRESSION_START = new IElementType("ERB_EXPRESSION_START", null);
  IElementType ERB_RAW_EXPRESSION_START = new IElementType("ERB_RAW_EXPRESSION_START", null);
  IElementType ERB_EXPRESSION_END = new IElementType("ERB_EXPRESSION_END", null);
  IElementType ERB_COMMENT_START = new IElementType("ERB_COMMENT_START", null);
  IElementType ERB_COMMENT_END = new IElementType("ERB_COMMENT_END", null);
  IElementType ERB_COMMENT_CHARACTERS = new IElementType("ERB_COMMENT_CHARACTERS", null);
  IElementType ERB_COMMENT_WSL = new IElementType("ERB_COMMENT_WSL", null);
  IElementType ERB_COMMENT_EOL = new IElementType("ERB_COMMENT_EOL", null);
  IElementType ERB_GRAPHQL_START = new IElementType("ERB_GRAPHQL_START", null);
  IElementType ERB_GRAPHQL_END = new IElementType("ERB_GRAPHQL_END", null);
}
