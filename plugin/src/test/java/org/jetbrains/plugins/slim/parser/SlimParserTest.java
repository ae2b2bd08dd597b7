/*
 * Drives SlimParser one step at a time with a fake PsiBuilder and compares a log of finished
 * markers and errors with expected strings. Builder serves tokens from a fixed list and uses token
 * indexes as offsets. It logs done(type) as TYPE[start,end), where start is the index at mark()
 * and end is the index at done(). It logs error(message) as !message@index. Because markers are
 * logged when they are done, inner nodes appear before the nodes that enclose them.
 */
package org.jetbrains.plugins.slim.parser;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.xml.XmlTokenType;
import org.jetbrains.plugins.slim.SlimUtil;
import org.jetbrains.plugins.slim.psi.SlimElementTypes;
import org.jetbrains.plugins.slim.psi.SlimTokenTypes;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The Slim parser turns attribute, shortcut and doctype tokens into nodes. */
class SlimParserTest {
  /** Feeds a token list; records each finished node as TYPE[from,to) (token indexes) and each error as !message@index. */
  private static final class Builder implements PsiBuilder {
    /**
     * List.of rejects null elements, so a null token passed to the constructor throws at once.
     */
    private final List<IElementType> myTokens;
    private final List<String> myEvents = new ArrayList<>();
    /**
     * The position of the current token, which getCurrentOffset also reports as the offset.
     */
    private int myIndex;

    Builder(IElementType... tokens) {
      myTokens = List.of(tokens);
    }

    @Override
    public IElementType getTokenType() {
      // Past the last token the builder reports null, as a real builder does at the end of input.
      return myIndex < myTokens.size() ? myTokens.get(myIndex) : null;
    }

    @Override
    public void advanceLexer() {
      // Advancing at the end does nothing, so myIndex never goes beyond the list size.
      if (myIndex < myTokens.size()) myIndex++;
    }

    @Override
    public boolean eof() {
      return myIndex >= myTokens.size();
    }

    @Override
    public int getCurrentOffset() {
      return myIndex;
    }

    @Override
    public Marker mark() {
      // The start index is captured when mark() is called; done() pairs it with the index current
      // at that moment.
      int start = myIndex;
      return new Marker() {
        @Override
        public void done(IElementType type) {
          myEvents.add(type + "[" + start + "," + myIndex + ")");
        }

        // A dropped marker leaves nothing in the log.
        @Override
        public void drop() {
        }

        @Override
        public void rollbackTo() {
          // Only the position is rewound; events already logged stay in the log.
          myIndex = start;
        }

        @Override
        public Marker precede() {
          // The marker that precede returns starts at the builder's current index.
          return mark();
        }
      };
    }

    @Override
    public void error(String message) {
      // An error is logged at the index of the token it stands on, which is the size of the list
      // once all tokens are used.
      myEvents.add("!" + message + "@" + myIndex);
    }

    @Override
    public ASTNode getTreeBuilt() {
      return null;
    }
  }

  /**
   * Each advanceLexer call must move the builder on, or this loop never reaches eof.
   */
  private static List<String> parse(IElementType... tokens) {
    Builder builder = new Builder(tokens);
    SlimParser parser = new SlimParser(null);
    while (!builder.eof()) parser.advanceLexer(builder);
    return builder.myEvents;
  }

  @Test
  void attributesAndShortcutsBecomeArguments() {
    // Token indexes: ATTR_NAME 0, EQUALS 1, opening quote 2, string 3, closing quote 4. So the
    // name is [0,1), the value takes in both quotes as [2,5), and the argument spans [0,5).
    assertEquals(List.of("SLIM_ATTR_NAME[0,1)", "SLIM_ARGUMENT_VALUE[2,5)", "SLIM_ARGUMENT[0,5)"),
                 parse(SlimTokenTypes.ATTR_NAME, SlimTokenTypes.EQUALS, XmlTokenType.XML_ATTRIBUTE_VALUE_START_DELIMITER,
                       SlimTokenTypes.STRING_LITERAL, XmlTokenType.XML_ATTRIBUTE_VALUE_END_DELIMITER));
    // The class-or-id node is empty at [1,1), just after the dot token, and the value is the CLASS
    // token [1,2).
    assertEquals(List.of("SLIM_CLASS_OR_ID[1,1)", "SLIM_ARGUMENT_VALUE[1,2)", "SLIM_ARGUMENT[0,2)"),
                 parse(SlimTokenTypes.CLASS_START, SlimTokenTypes.CLASS));
    // The attribute shortcut and the name together form the name [0,2), and the outer-language
    // token at 3 is the value [3,4).
    assertEquals(List.of("SLIM_ATTR_NAME[0,2)", "SLIM_ARGUMENT_VALUE[3,4)", "SLIM_ARGUMENT[0,4)"),
                 parse(SlimTokenTypes.ATTRIBUTE_SHORTCUT, SlimTokenTypes.ATTR_NAME, SlimTokenTypes.EQUALS,
                       SlimUtil.getOuterLanguageTokenType()));
    // With braces the value spans [2,5), taking in the brace tokens around the Ruby token.
    assertEquals(List.of("SLIM_ATTR_NAME[0,1)", "SLIM_ARGUMENT_VALUE[2,5)", "SLIM_ARGUMENT[0,5)"),
                 parse(SlimTokenTypes.ATTR_NAME, SlimTokenTypes.EQUALS, SlimTokenTypes.OPEN_BRACE,
                       SlimUtil.getOuterLanguageTokenType(), SlimTokenTypes.CLOSE_BRACE));
  }

  @Test
  void brokenInputIsReportedWhereItStops() {
    // The error is logged at 1, where EOL stands, and the value is empty at [1,1). The argument
    // ends before the EOL.
    assertEquals(List.of("SLIM_CLASS_OR_ID[1,1)", "!Expected id name@1", "SLIM_ARGUMENT_VALUE[1,1)", "SLIM_ARGUMENT[0,1)"),
                 parse(SlimTokenTypes.ID_START, SlimTokenTypes.EOL));
    // Nothing follows the opening quote, so the error is logged at 3, the end of input, and the
    // value covers only the quote, [2,3).
    assertEquals(List.of("SLIM_ATTR_NAME[0,1)", "!Unclosed string literal@3", "SLIM_ARGUMENT_VALUE[2,3)", "SLIM_ARGUMENT[0,3)"),
                 parse(SlimTokenTypes.ATTR_NAME, SlimTokenTypes.EQUALS, XmlTokenType.XML_ATTRIBUTE_VALUE_START_DELIMITER));
    // The error comes first in the log because the doctype node is done afterwards, and the node
    // [0,2) includes the EOL.
    assertEquals(List.of("!Doctype specification expected@1", "SLIM_DOCTYPE[0,2)"),
                 parse(SlimTokenTypes.DOCTYPE_KWD, SlimTokenTypes.EOL));
  }

  @Test
  void closingABlockAddsEndTagNodesExceptForFiltersAndDoctypes() {
    // No call advances the builder, so every logged range is [0,0).
    Builder builder = new Builder(SlimTokenTypes.EOL);
    SlimParser parser = new SlimParser(null);
    parser.closeBlock(builder, builder.mark(), SlimTokenTypes.ATTR_NAME);
    parser.closeBlock(builder, builder.mark(), SlimTokenTypes.FILTER);
    parser.closeBlock(builder, builder.mark(), SlimTokenTypes.DOCTYPE_KWD);
    // The entries come in call order: the three from closing a tag, SLIM_FILTER from the filter,
    // and nothing from the doctype.
    assertEquals(List.of("XML_END_TAG_START[0,0)", "XML_TAG_END[0,0)", "SLIM_TAG[0,0)", "SLIM_FILTER[0,0)"), builder.myEvents);
  }
}
