/*
 * Checks JSKeywordHighlighterVisitor for the JSX dialect, using a HighlightInfoHolder subclass
 * that records the start and end of each info added before passing it on. AST nodes and PSI
 * elements come from TestElements answer maps. One test feeds generator expressions with and
 * without a child "each" keyword. The other feeds a doc tag type whose text is split over two
 * lines by a leading asterisk, linked through first-child, previous and next pointers. myRanges is
 * shared by the steps of a test, so it is cleared between cases.
 */
package com.intellij.lang.javascript.validation;

import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.codeInsight.daemon.impl.analysis.HighlightInfoHolder;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSDocTokenTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSGeneratorExpression;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.lang.javascript.psi.jsdoc.JSDocTagType;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.tree.IElementType;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The keyword highlighter of JavaScript code: contextual keywords and doc comment types. */
class EditingJSKeywordHighlighterVisitorTest {
  /** The ranges the visitor adds, as [start, end) pairs. */
  private final List<TextRange> myRanges = new ArrayList<>();
  /**
   * JUnit Jupiter creates a fresh instance for each test method by default, so each test starts
   * with an empty myRanges and a new visitor.
   */
  private final JSKeywordHighlighterVisitor myVisitor = new JSKeywordHighlighterVisitor(new HighlightInfoHolder() {
    @Override
    public boolean add(HighlightInfo info) {
      myRanges.add(new TextRange(info.getStartOffset(), info.getEndOffset()));
      // The info still goes to the real holder, so recording changes nothing about what the
      // visitor sees back.
      return super.add(info);
    }
  }, DialectOptionHolder.JSX);

  private static ASTNode node(IElementType type, String text, int start, ASTNode... children) {
    // The answers are copied into a HashMap because Map.of gives an immutable map, and the first
    // child may still need to be put in.
    Map<String, Object> answers = new HashMap<>(Map.of("getElementType", type, "getText", text, "getStartOffset", start));
    // Only the first child is exposed, and no sibling link is given, so a node has at most one
    // reachable child here.
    if (children.length > 0) answers.put("getFirstChildNode", children[0]);
    return TestElements.of(ASTNode.class, answers);
  }

  @Test
  void contextualKeywordIsColouredOnlyWhereTheElementHasIt() {
    ASTNode each = node(JSTokenTypes.EACH_KEYWORD, "each", 12);
    // The generator's node "for each" at 8 has the "each" token at 12 as its first child.
    myVisitor.visitJSGeneratorExpression(TestElements.of(JSGeneratorExpression.class, Map.of("getNode", node(JSTokenTypes.FOR_KEYWORD, "for each", 8, each))));
    // "each" at 12 is coloured over its four characters: [12, 16).
    assertEquals(List.of(new TextRange(12, 16)), myRanges);

    myRanges.clear();
    // With no first child there is no "each" to find, and nothing is added.
    myVisitor.visitJSGeneratorExpression(TestElements.of(JSGeneratorExpression.class, Map.of("getNode", node(JSTokenTypes.FOR_KEYWORD, "for", 8))));
    assertEquals(List.of(), myRanges);
  }

  @Test
  void docTypeIsColouredAroundTheLeadingAsterisksOfItsLines() {
    // "Foo\n * Bar" at 100: "Foo" [0,3), whitespace "\n " [3,5), asterisk [5,6), " Bar" [6,10)
    ASTNode bar = node(JSDocTokenTypes.DOC_COMMENT_DATA, " Bar", 106);
    // Offsets in the parent are measured from the tag type's start, so the whitespace covers [103,
    // 105) and the asterisk [105, 106) in the file.
    ASTNode whitespace = TestElements.of(ASTNode.class, Map.of("getElementType", JSDocTokenTypes.DOC_WHITESPACE, "getText", "\n ",
                                                                "getStartOffsetInParent", 3));
    ASTNode asterisk = TestElements.of(ASTNode.class, Map.of("getElementType", JSDocTokenTypes.DOC_COMMENT_LEADING_ASTERISK, "getText", "*",
                                                              "getStartOffsetInParent", 5, "getTreePrev", whitespace, "getTreeNext", bar));
    ASTNode foo = TestElements.of(ASTNode.class, Map.of("getElementType", JSDocTokenTypes.DOC_COMMENT_DATA, "getText", "Foo", "getTreeNext", asterisk));
    // The type node's children are reached from "Foo" through getTreeNext: "Foo", then the
    // asterisk, then " Bar".
    ASTNode typeNode = TestElements.of(ASTNode.class, Map.of("getElementType", JSDocTokenTypes.DOC_COMMENT_DATA, "getText", "Foo\n * Bar",
                                                              "getFirstChildNode", foo));
    // The tag type covers [100, 110), which puts " Bar" at 106, as its start offset says.
    myVisitor.visitJSDocTagType(TestElements.of(JSDocTagType.class, Map.of("getNode", typeNode, "getTextRange", new TextRange(100, 110))));
    // the line break ends the first range: the indentation before the asterisk is left out too
    assertEquals(List.of(new TextRange(100, 103), new TextRange(106, 110)), myRanges);
  }
}
