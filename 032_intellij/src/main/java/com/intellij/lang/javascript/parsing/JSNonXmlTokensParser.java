/*
 * Parses XML literals that arrive as ordinary JavaScript tokens, and builds XML tree nodes by
 * retyping tokens or folding them into single leaves. isXmlTagStart decides whether a '<' opens a
 * tag. parseTag then consumes the start tag and its attributes, then text, nested tags (through
 * recursion), embedded {…} expressions and the closing tag. A stack of open tag names is shared
 * through the recursion, so that a closing tag meant for an outer element can be handed back to
 * it. Names are joined from identifier, '-' and '.' tokens. A '{' starts a script expression,
 * which is parsed by the JavaScript expression parser.
 */
package com.intellij.lang.javascript.parsing;

import com.intellij.codeInsight.daemon.XmlErrorMessages;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.xml.XmlElementType;
import com.intellij.psi.xml.XmlTokenType;
import com.intellij.util.containers.Stack;

import org.jetbrains.annotations.Nullable;

/**
 * Every method works on the inherited shared builder. Each one expects the builder to sit on the
 * token it inspects, and leaves it just past whatever it consumed.
 */
class JSNonXmlTokensParser<P extends JavaScriptParser> extends JavaScriptParserBase<P> implements JSXmlParser {
  protected JSNonXmlTokensParser(final P parser) {
    super(parser);
  }

  @Override
  public boolean isXmlTagStart(IElementType currentToken) {
    // A tag starts only when '<' is followed by a name start (an identifier-like token or '{') or
    // directly by '>', which is the empty-named `<>` list form.
    return currentToken == JSTokenTypes.LT && isXmlNameStartOrEmpty(builder.lookAhead(1));
  }

  @Override
  public void parseTag(Stack<String> tagNames) {
    final IElementType tokenType = builder.getTokenType();
    assert JSTokenTypes.LT == tokenType;

    PsiBuilder.Marker marker = builder.mark();
    String name;
    // `<>` opens a list: both tokens fold into one XML_START_TAG_LIST leaf and the name becomes
    // "", so only an empty `</>` matches it. A new marker is opened before that leaf so the
    // finished literal encloses it.
    if (builder.lookAhead(1) == JSTokenTypes.GT) {
      builder.advanceLexer();
      builder.advanceLexer();
      name = "";
      marker.collapse(JSTokenTypes.XML_START_TAG_LIST);
      marker = marker.precede();
    } else {
      // The assert relies on the caller's isXmlNameStartOrEmpty check, with the GT case already
      // handled above.
      builder.remapCurrentToken(JSTokenTypes.XML_START_TAG_START);
      builder.advanceLexer();

      final IElementType xmlName = builder.getTokenType();
      assert isXmlNameStart(xmlName);
      name = parseXmlName(JSTokenTypes.XML_TAG_NAME);

      // A '{' also counts as a name start, so computed `{expr}` attributes are consumed here as
      // well.
      while (isXmlNameStart(builder.getTokenType())) {
        parseAttribute();
      }

      final IElementType tagEnd = builder.getTokenType();
      // `/>` ends an empty element. It has no content and its name is never pushed, so the method
      // returns right away.
      if (tagEnd == JSTokenTypes.DIV && builder.lookAhead(1) == JSTokenTypes.GT) {
        final PsiBuilder.Marker tagEndMarker = builder.mark();
        builder.advanceLexer();
        builder.advanceLexer();

        tagEndMarker.collapse(JSTokenTypes.XML_EMPTY_TAG_END);
        marker.done(JSElementTypes.XML_LITERAL_EXPRESSION);
        return;
      } else if (tagEnd == JSTokenTypes.GT) {
        builder.remapCurrentToken(JSTokenTypes.XML_TAG_END);
        builder.advanceLexer();
      } else {
        // When the start tag lacks '>', the element is closed at once if another '<' follows.
        // Otherwise the following tokens are parsed as content, as though '>' had been present.
        builder.error(XmlErrorMessages.message("tag.start.is.not.closed"));

        if (builder.getTokenType() == JSTokenTypes.LT) {
          marker.done(JSElementTypes.XML_LITERAL_EXPRESSION);
          return;
        }
      }
    }

    // The finally block pops this name and completes the literal marker on every exit path, early
    // returns included.
    tagNames.push(name);
    PsiBuilder.Marker contentMarker = null;
    try {
      for (IElementType currentTokenType = builder.getTokenType();
           currentTokenType != null;
           currentTokenType = builder.getTokenType()) {
        if (currentTokenType == JSTokenTypes.LT && builder.lookAhead(1) == JSTokenTypes.DIV) {
          tryCollapseXmlContent(contentMarker);
          contentMarker = null;

          PsiBuilder.Marker endTagStart = builder.mark();
          builder.advanceLexer();
          builder.advanceLexer();
          endTagStart.collapse(JSTokenTypes.XML_END_TAG_START);
          endTagStart = endTagStart.precede();

          final IElementType type = builder.getTokenType();
          final boolean isXmlNameStart = isXmlNameStart(type);
          if (isXmlNameStart || type == JSTokenTypes.GT) {
            PsiBuilder.Marker nameStart = isXmlNameStart ? builder.mark() : null;
            String endName = isXmlNameStart ? parseXmlName(JSTokenTypes.XML_TAG_NAME) : "";
            // Example: in `<a><b></a>`, the inner call for b reads "a". The stack [a, b] contains
            // "a", so it rolls back to before `</`, reports b as unclosed and returns. The outer
            // call for a then consumes `</a>` normally. A name ending with the given suffix is
            // accepted as a match.
            if (!StringUtil.equals(name, endName) && !endName.endsWith("IntellijIdeaRulezzz")) {
              if (tagNames.contains(endName)) {
                endTagStart.rollbackTo();
                builder.error(XmlErrorMessages.message("named.element.is.not.closed", name));
                return;
              }
              else {
                // The name is rolled back and parsed again after the error is logged, so the error
                // sits before the name and the name still becomes a tag-name leaf.
                if (isXmlNameStart) nameStart.rollbackTo();
                builder.error(XmlErrorMessages.message("xml.parsing.closing.tag.matches.nothing"));
                if (isXmlNameStart) parseXmlName(JSTokenTypes.XML_TAG_NAME);
              }
            }
            else if (nameStart != null) {
              nameStart.drop();
            }

            if (builder.getTokenType() == JSTokenTypes.GT) {
              builder.remapCurrentToken(XmlTokenType.XML_TAG_END);
              builder.advanceLexer();
            } else {
              builder.error(XmlErrorMessages.message("xml.parsing.closing.tag.is.not.done"));
            }
          } else if (type == JSTokenTypes.LBRACE) {
            // This handles the `</{expr}` form. Its closing '>' is not consumed here.
            parseScriptExpression();
          } else {
            builder.error(XmlErrorMessages.message("xml.parsing.closing.tag.is.not.done"));
          }
          // The preceding marker existed only as a rollback point. Dropping it leaves the end-tag
          // tokens as direct children of the literal.
          endTagStart.drop();
          return;
        } else if (currentTokenType == JSTokenTypes.LBRACE) {
          if (contentMarker != null) {
            tryCollapseXmlContent(contentMarker);
            contentMarker = null;
          }
          parseScriptExpression();
        } else if (currentTokenType == JSTokenTypes.LT && isXmlNameStartOrEmpty(builder.lookAhead(1))) {
          tryCollapseXmlContent(contentMarker);
          contentMarker = null;
          parseTag(tagNames);
        } else {
          // Consecutive plain tokens share one content marker, opened at the first of them. It is
          // collapsed when a tag, an end tag, a '{' or the end of input is reached.
          if (contentMarker == null) contentMarker = builder.mark();
          builder.advanceLexer();
        }
      }
    }
    finally {
      tagNames.pop();
      tryCollapseXmlContent(contentMarker);
      marker.done(JSElementTypes.XML_LITERAL_EXPRESSION);
    }
  }

  /**
   * All tokens since the marker become one XML_TAG_CONTENT leaf, wrapped in an XML_TEXT node. A
   * null marker means there is no pending text.
   */
  private static void tryCollapseXmlContent(@Nullable PsiBuilder.Marker contentMarker) {
    if (contentMarker != null) {
      contentMarker.collapse(JSTokenTypes.XML_TAG_CONTENT);
      contentMarker = contentMarker.precede();
      contentMarker.done(JSElementTypes.XML_TEXT);
    }
  }

  private void parseAttribute() {
    assert  isXmlNameStart(builder.getTokenType());
    // An attribute whose name is `{expr}` gets no XML_ATTRIBUTE node. Passing false below also
    // keeps its unquoted value from being wrapped.
    final PsiBuilder.Marker att = builder.getTokenType() == JSTokenTypes.LBRACE ? null : builder.mark();

    parseXmlName(XmlTokenType.XML_NAME);
    if (builder.getTokenType() == JSTokenTypes.EQ) {
      builder.remapCurrentToken(XmlTokenType.XML_EQ);
      builder.advanceLexer();
      parseAttributeValue(att != null);
    }
    if (att != null) att.done(XmlElementType.XML_ATTRIBUTE);
  }

  private void parseAttributeValue(boolean buildValue) {
    PsiBuilder.Marker attValue = builder.mark();
    final IElementType type = builder.getTokenType();

    // A quoted value collapses into one leaf. An identifier or `{expr}` value is parsed as a name.
    // Any other token leaves the value absent, with no error.
    if (type == JSTokenTypes.STRING_LITERAL) {
      builder.advanceLexer();
      attValue.collapse(JSElementTypes.LITERAL_AS_ATTRIBUTE_VALUE);
    } else if (isXmlNameStart(type)) {
      parseXmlName(XmlTokenType.XML_NAME);
      if (buildValue) attValue.done(XmlElementType.XML_ATTRIBUTE_VALUE);
      else attValue.drop();
    } else {
      attValue.drop();
    }
  }

  private static boolean isXmlNameStart(@Nullable final IElementType t) {
    return JSKeywordSets.IDENTIFIER_NAMES.contains(t) || JSTokenTypes.LBRACE == t;
  }

  private static boolean isXmlNameStartOrEmpty(@Nullable final IElementType t) {
    return isXmlNameStart(t) || JSTokenTypes.GT == t;
  }

  private String parseXmlName(IElementType nameElementType) {
    final IElementType type = builder.getTokenType();
    final StringBuilder result = new StringBuilder();

    if (JSKeywordSets.IDENTIFIER_NAMES.contains(type)) {
      PsiBuilder.Marker name = builder.mark();
      IElementType currentType = type;
      boolean currentTokenIsDot = false;

      // Example: `a-b.c` yields "a-b.c". A second consecutive '.' stops the loop, and a name that
      // ends on '.' reports an expected identifier.
      while (JSKeywordSets.IDENTIFIER_NAMES.contains(currentType) || currentType == JSTokenTypes.MINUS || currentType == JSTokenTypes.DOT) {
        if (currentType == JSTokenTypes.DOT) {
          if (currentTokenIsDot) break;
          currentTokenIsDot = true;
        } else {
          currentTokenIsDot = false;
        }

        result.append(builder.getTokenText());
        // rawLookup sees whitespace tokens while lookAhead skips them, so a difference means
        // whitespace follows. The name then ends, as "a" does in `<a b="1">`.
        final boolean followedByWhitespace = builder.rawLookup(1) != builder.lookAhead(1);
        builder.advanceLexer();
        if (followedByWhitespace) break;

        currentType = builder.getTokenType();
      }
      name.collapse(nameElementType);

      if (currentTokenIsDot) {
        builder.error(JSBundle.message("javascript.parser.message.expected.identifier"));
      }
    }
    else {
      assert isXmlNameStart(type);

      // Only the text "{" is recorded, so any two computed names compare equal in parseTag's
      // end-tag check.
      result.append(builder.getTokenText());
      parseScriptExpression();
    }
    return result.toString();
  }

  private void parseScriptExpression() {
    // The `{ expr }` is wrapped first as EMBEDDED_EXPRESSION and then as
    // NON_CHAMELEON_XML_JS_SCRIPT. A missing brace is reported through checkMatches.
    PsiBuilder.Marker root = builder.mark();
    checkMatches(builder, JSTokenTypes.LBRACE, "javascript.parser.message.expected.lbrace");
    myJavaScriptParser.getExpressionParser().parseArgument();
    checkMatches(builder, JSTokenTypes.RBRACE, "javascript.parser.message.expected.rbrace");

    root.done(JSElementTypes.EMBEDDED_EXPRESSION);
    root = root.precede();
    root.done(JSTokenTypes.NON_CHAMELEON_XML_JS_SCRIPT);
  }
}
