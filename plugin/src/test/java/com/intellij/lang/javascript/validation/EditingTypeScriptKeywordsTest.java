/*
 * Checks TypeScriptKeywordHighlighterVisitor for the TypeScript dialect, with the same holder that
 * records each added range. The node helper links each node to its first child and to its next
 * sibling, so the visitor can walk a child list from getFirstChildNode along getTreeNext. Three
 * cases are fed to it: the modifiers of an attribute list, the namespace keyword of a module, and
 * the require inside an import's external module reference, including an import that has none.
 */
package com.intellij.lang.javascript.validation;

import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.codeInsight.daemon.impl.analysis.HighlightInfoHolder;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.typescript.psi.TypeScriptExternalModuleReference;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.tree.IElementType;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The keyword highlighter of TypeScript code: modifiers, module keywords and the require of an import. */
class EditingTypeScriptKeywordsTest {
  private final List<TextRange> myRanges = new ArrayList<>();
  /**
   * JUnit's per-method instances give each test a fresh visitor and an empty myRanges.
   */
  private final TypeScriptKeywordHighlighterVisitor myVisitor = new TypeScriptKeywordHighlighterVisitor(new HighlightInfoHolder() {
    @Override
    public boolean add(HighlightInfo info) {
      myRanges.add(new TextRange(info.getStartOffset(), info.getEndOffset()));
      return super.add(info);
    }
  }, DialectOptionHolder.TS);

  /** A node whose children follow one another. */
  private static ASTNode node(IElementType type, String text, int start, ASTNode next, ASTNode... children) {
    // The answers go into a HashMap so the optional links can be added after the fixed ones.
    Map<String, Object> answers = new HashMap<>(Map.of("getElementType", type, "getText", text, "getStartOffset", start));
    // A node with no next sibling has no getTreeNext answer, which ends the walk along the
    // children.
    if (next != null) answers.put("getTreeNext", next);
    // Only the first child is stored; later children are reached from it through their own next
    // links.
    if (children.length > 0) answers.put("getFirstChildNode", children[0]);
    return TestElements.of(ASTNode.class, answers);
  }

  @Test
  void everyModifierOfTheAttributeListIsColoured() {
    // "declare readonly x" at 0
    ASTNode readonly = node(JSTokenTypes.READONLY_KEYWORD, "readonly", 8, null);
    ASTNode declare = node(JSTokenTypes.DECLARE_KEYWORD, "declare", 0, readonly);
    // The list's own node is an identifier holding the text of both modifiers; only its children
    // are keyword tokens.
    ASTNode list = node(JSTokenTypes.IDENTIFIER, "declare readonly", 0, null, declare);
    myVisitor.visitJSAttributeList(TestElements.of(JSAttributeList.class, Map.of("getNode", list)));
    // "declare" at 0 gives [0, 7) and "readonly" at 8 gives [8, 16), in the order of the sibling
    // chain.
    assertEquals(List.of(new TextRange(0, 7), new TextRange(8, 16)), myRanges);
  }

  @Test
  void moduleKeywordsAndOnlyTheRequireOfAnExternalReferenceAreColoured() {
    // "namespace N {}" at 20
    ASTNode namespace = node(JSTokenTypes.NAMESPACE_KEYWORD, "namespace", 20, null);
    myVisitor.visitTypeScriptModule(TestElements.of(TypeScriptModule.class,
      Map.of("getNode", node(JSTokenTypes.IDENTIFIER, "namespace N {}", 20, null, namespace))));
    // "namespace" at 20 is coloured over its nine characters, [20, 29); the name and braces are
    // not.
    assertEquals(List.of(new TextRange(20, 29)), myRanges);

    // "import a = require('a')": the require inside the external module reference at 41
    myRanges.clear();
    ASTNode require = node(JSTokenTypes.REQUIRE_KEYWORD, "require", 41, null);
    TypeScriptExternalModuleReference reference = TestElements.of(TypeScriptExternalModuleReference.class,
      Map.of("getNode", node(JSTokenTypes.IDENTIFIER, "require('a')", 41, null, require)));
    // The import statement answers only its external module reference, and the visitor reaches the
    // require token through that reference's node.
    myVisitor.visitTypeScriptImportStatement(TestElements.of(TypeScriptImportStatement.class, Map.of("getExternalModuleReference", reference)));
    // "require" at 41 gives [41, 48); the rest of "require('a')" is not coloured.
    assertEquals(List.of(new TextRange(41, 48)), myRanges);

    // "import a = b.c": no external reference, nothing coloured
    myRanges.clear();
    // The statement gives no answer for getExternalModuleReference, the case of an import of a
    // qualified name.
    myVisitor.visitTypeScriptImportStatement(TestElements.of(TypeScriptImportStatement.class, Map.of()));
    assertEquals(List.of(), myRanges);
  }
}
