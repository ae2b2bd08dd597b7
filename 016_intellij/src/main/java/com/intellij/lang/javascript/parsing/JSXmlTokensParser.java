/*
 * Parses XML literals embedded in JavaScript into a PSI tree. It reads XML-flavored tokens through
 * the shared builder. parseTag consumes a start tag, its attributes, its text and any nested tags
 * (by recursion), then the matching end tag, and wraps all of it in an XML literal expression
 * node. Attributes go through parseAttribute and parseAttributeValue. The caller's stack of open
 * tag names is pushed on entry and popped on exit, so a closing tag that names an outer element
 * can end inner tags without consuming that closing tag.
 */
package com.intellij.lang.javascript.parsing;

import com.intellij.codeInsight.daemon.XmlErrorMessages;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.xml.XmlElementType;
import com.intellij.psi.xml.XmlTokenType;
import com.intellij.util.containers.Stack;

public class JSXmlTokensParser<P extends JavaScriptParser> extends JavaScriptParserBase<P> implements JSXmlParser {
  protected JSXmlTokensParser(P parser) {
    super(parser);
  }

  @Override
  public boolean isXmlTagStart(final IElementType currentToken) {
    return currentToken == JSTokenTypes.XML_START_TAG_START || currentToken == JSTokenTypes.XML_START_TAG_LIST;
  }

  @Override
  public void parseTag(Stack<String> tagNames) {
    IElementType tokenType = builder.getTokenType();
    assert JSTokenTypes.XML_START_TAG_START == tokenType || JSTokenTypes.XML_START_TAG_LIST == tokenType;
    PsiBuilder.Marker marker = builder.mark();
    builder.advanceLexer();
    String name = builder.getTokenText();
    // A list start opens a tag with no attribute section to close, so content is allowed at once.
    // For an ordinary start tag, seenEnd turns true only after its XML_TAG_END.
    boolean seenEnd = JSTokenTypes.XML_START_TAG_LIST == tokenType;
    tagNames.push(name);
    try {
      for (IElementType currentTokenType = builder.getTokenType(); currentTokenType != null; currentTokenType = builder.getTokenType()) {
        // Tokens that are not XML inside the literal are each wrapped in their own error element
        // and skipped.
        if (!JSTokenTypes.XML_TOKENS.contains(currentTokenType)) {
          PsiBuilder.Marker errorMarker = builder.mark();
          builder.advanceLexer();
          errorMarker.error(JSBundle.message("javascript.parser.message.expected.xml.element"));
        }
        else {
          if (currentTokenType == JSTokenTypes.XML_START_TAG_START) {
            parseTag(tagNames);
          }
          else if (currentTokenType == JSTokenTypes.XML_EMPTY_TAG_END || currentTokenType == JSTokenTypes.XML_END_TAG_LIST) {
            builder.advanceLexer();
            break;
          }
          else if (currentTokenType == JSTokenTypes.XML_END_TAG_START) {
            // A closing tag that arrives before the start tag's end means the start tag was never
            // closed. The marker is still completed in the finally block.
            if (!seenEnd) {
              builder.error(XmlErrorMessages.message("tag.start.is.not.closed"));
              return;
            }
            PsiBuilder.Marker endTagStart = builder.mark();
            builder.advanceLexer();
            IElementType type = builder.getTokenType();
            if ((type == XmlTokenType.XML_TAG_NAME || type == JSTokenTypes.XML_JS_SCRIPT)) {
              final String endName = builder.getTokenText();
              // Example: inside <a><b></a>, the call parsing b sees the end name a. Because a is
              // on the stack, the builder rolls back to before the end tag, reports b as not
              // closed and returns, leaving that end tag for the enclosing call for a.
              if (!StringUtil.equals(name, endName)) {
                if (endName != null && endName.endsWith("IntellijIdeaRulezzz")) {
                  // completion placeholder in the closing tag name is accepted
                }
                else {
                  if (tagNames.contains(endName)) {
                    endTagStart.rollbackTo();
                    builder.error(XmlErrorMessages.message("named.element.is.not.closed", name));
                    return;
                  }
                  else {
                    // A closing name found nowhere on the stack is reported but still consumed as
                    // this tag's end.
                    builder.error(XmlErrorMessages.message("xml.parsing.closing.tag.matches.nothing"));
                  }
                }
              }
              builder.advanceLexer();
            }
            else {
              // A tag opened as a list may close with a nameless end tag, so no error is reported
              // in that case.
              if (JSTokenTypes.XML_START_TAG_LIST != tokenType) {
                builder.error(XmlErrorMessages.message("xml.parsing.closing.tag.name.missing"));
              }
            }
            if (builder.getTokenType() != XmlTokenType.XML_TAG_END) {
              builder.error(XmlErrorMessages.message("xml.parsing.closing.tag.is.not.done"));
            }
            else {
              builder.advanceLexer();
            }
            // The end-tag marker is dropped rather than completed; it serves only as a rollback
            // point.
            endTagStart.drop();
            break;
          }
          else if (currentTokenType == JSTokenTypes.XML_NAME) {
            parseAttribute();
          }
          else {
            if (currentTokenType == JSTokenTypes.XML_TAG_CONTENT) {
              myJavaScriptParser.buildTokenElement(JSElementTypes.XML_TEXT);
            }
            else {
              // Remembering the start tag's end lets a later end tag be accepted instead of
              // reported as unclosed.
              if (currentTokenType == JSTokenTypes.XML_TAG_END) {
                seenEnd = true;
              }
              builder.advanceLexer();
              // If a token other than a name or script is followed directly by an equals sign, the
              // attribute value has no name.
              if (currentTokenType != JSTokenTypes.XML_NAME && currentTokenType != JSTokenTypes.XML_JS_SCRIPT) {
                if (builder.getTokenType() == JSTokenTypes.XML_ATTR_EQUAL) {
                  builder.error(JSBundle.message("javascript.parser.message.missing.attribute.name"));
                }
              }
            }
          }
        }
      }
    }
    finally {
      // The pop and done calls run on every exit, including the early returns, so the name stack
      // stays balanced and the started marker is always completed.
      tagNames.pop();
      marker.done(JSElementTypes.XML_LITERAL_EXPRESSION);
    }
  }

  private void parseAttribute() {
    assert builder.getTokenType() == XmlTokenType.XML_NAME;
    PsiBuilder.Marker att = builder.mark();
    builder.advanceLexer();

    // Without an equals sign the attribute is a bare name and gets no value node.
    if (builder.getTokenType() == XmlTokenType.XML_EQ) {
      builder.advanceLexer();

      parseAttributeValue();

      att.done(XmlElementType.XML_ATTRIBUTE);
    }
    else {
      att.done(XmlElementType.XML_ATTRIBUTE); /* empty attribute */
    }
  }

  private void parseAttributeValue() {
    PsiBuilder.Marker attValue = builder.mark();

    // For a quoted value, tokens are consumed up to the closing delimiter. The loop stops early at
    // a tag boundary or at end of input, so a missing quote does not swallow the rest of the
    // markup.
    if (builder.getTokenType() == XmlTokenType.XML_ATTRIBUTE_VALUE_START_DELIMITER) {
      while (true) {
        final IElementType tt = builder.getTokenType();
        if (tt == null ||
            tt == XmlTokenType.XML_ATTRIBUTE_VALUE_END_DELIMITER ||
            tt == XmlTokenType.XML_END_TAG_START ||
            tt == XmlTokenType.XML_EMPTY_ELEMENT_END ||
            tt == XmlTokenType.XML_START_TAG_START) {
          break;
        }

        builder.advanceLexer();
      }

      if (builder.getTokenType() == XmlTokenType.XML_ATTRIBUTE_VALUE_END_DELIMITER) {
        builder.advanceLexer();
      }
      else {
        builder.error(XmlErrorMessages.message("xml.parsing.unclosed.attribute.value"));
      }
    }
    else {
      // For an unquoted value, one token is taken unless it ends the tag; in that case the value
      // node stays empty.
      if (builder.getTokenType() != XmlTokenType.XML_TAG_END &&
          builder.getTokenType() != XmlTokenType.XML_EMPTY_ELEMENT_END) {
        builder.advanceLexer();
      }
    }

    attValue.done(XmlElementType.XML_ATTRIBUTE_VALUE);
  }


}
