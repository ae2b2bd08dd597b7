/*
 * Drives the TypeScript keyword contributor with PSI elements built from method-name answers. Each
 * keyword group it reports is recorded as one "priority bold keywords" string. The caret's parent,
 * previous sibling and node choose the context: after export, in a class member, in an extends
 * list, at a constructor parameter start, or in a top-level statement. The boolean from process is
 * checked together with the groups. Of the cases here, only the plain top-level statement returns
 * true.
 */
package com.intellij.lang.typescript.completion;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.completion.KeywordCompletionConsumer;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.psi.PsiElement;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TypeScriptCompletionKeywordsTest {
  /**
   * Keyword groups in the order the contributor reports them; a test that calls process twice
   * clears the list in between.
   */
  private final List<String> got = new ArrayList<>();
  /**
   * Flattens one report into a string, e.g. priority 102, bold false and the single keyword
   * constructor give "102 false constructor".
   */
  private final KeywordCompletionConsumer consumer = (priority, bold, keywords) -> got.add(priority + " " + bold + " " + String.join(",", keywords));
  private final TypeScriptCompletionKeywordsContributor contributor = new TypeScriptCompletionKeywordsContributor();

  /**
   * Turns alternating name and value arguments into a map, e.g. ("getParent", p, "getPrevSibling",
   * s) gives two entries. An odd count throws ArrayIndexOutOfBoundsException at the last name. The
   * map is a HashMap, so callers can still add entries.
   */
  private static Map<String, Object> answers(Object... pairs) {
    Map<String, Object> result = new HashMap<>();
    for (int i = 0; i < pairs.length; i += 2) result.put((String)pairs[i], pairs[i + 1]);
    return result;
  }

  /**
   * getParent is put after the extras, so it overrides any getParent passed among them.
   */
  private static PsiElement caretIn(PsiElement parent, Object... more) {
    Map<String, Object> answers = answers(more);
    answers.put("getParent", parent);
    return TestElements.of(PsiElement.class, answers);
  }

  @Test
  void afterExportOnlyDeclarationsOfBothDialectsAreOffered() {
    ASTNode exportNode = TestElements.of(ASTNode.class, answers("getElementType", JSTokenTypes.EXPORT_KEYWORD));
    // Export is recognised through the element type of the previous sibling's node, not through
    // its text.
    PsiElement export = TestElements.of(PsiElement.class, answers("getNode", exportNode));
    assertFalse(contributor.process(consumer, caretIn(TestElements.of(JSReferenceExpression.class, Map.of()), "getPrevSibling", export)));
    // Two bold groups at priority 102: first the JavaScript declarations, including default, then
    // the TypeScript-only ones.
    assertEquals(List.of("102 true default,class,function,const,let,var,async", "102 true namespace,module,enum,type,interface"), got);
  }

  @Test
  void aClassBodyGetsMemberModifiersAndAnExtendsListNoKeywords() {
    // A var statement whose parent is a TypeScriptClass puts the caret in a class member position.
    JSVarStatement member = TestElements.of(JSVarStatement.class, answers("getParent", TestElements.of(TypeScriptClass.class, Map.of())));
    assertFalse(contributor.process(consumer, caretIn(TestElements.of(JSReferenceExpression.class, answers("getParent", member)))));
    assertEquals(List.of("102 false constructor", "102 true public,private,protected,static,abstract,readonly,async,get,set"), got);

    got.clear();
    JSReferenceList extendsList = TestElements.of(JSReferenceList.class, Map.of());
    // Inside an extends list, process still returns false but reports no group at all.
    assertFalse(contributor.process(consumer, caretIn(TestElements.of(JSReferenceExpression.class, answers("getParent", extendsList)))));
    assertEquals(List.of(), got);
  }

  @Test
  void aConstructorParameterStartGetsParameterPropertyModifiers() {
    ASTNode lpar = TestElements.of(ASTNode.class, answers("getElementType", JSTokenTypes.LPAR));
    ASTNode caretNode = TestElements.of(ASTNode.class, answers("getTreePrev", lpar));
    JSFunction constructor = TestElements.of(JSFunction.class, answers("isConstructor", true));
    JSParameter parameter = TestElements.of(JSParameter.class, answers("getParent", constructor));
    // The caret node's previous tree node is the left parenthesis, and the parameter's parent
    // answers isConstructor true. Together they mark the start of a constructor parameter.
    assertFalse(contributor.process(consumer, caretIn(parameter, "getNode", caretNode)));
    assertEquals(List.of("102 true private,public,protected,readonly"), got);
  }

  @Test
  void aTopLevelStatementGetsDeclarationsAndAfterAClassHeaderOnlyItsClauses() {
    JSFile file = TestElements.of(JSFile.class, Map.of());
    JSExpressionStatement statement = TestElements.of(JSExpressionStatement.class, answers("getParent", file));
    // A statement whose parent is the file is top level; both groups come at priority 5, not 102,
    // and process returns true.
    assertTrue(contributor.process(consumer, caretIn(TestElements.of(JSReferenceExpression.class, answers("getParent", statement)))));
    assertEquals(List.of("5 true class,enum,interface,declare,abstract,async,export,type,module,namespace,import",
                         "5 true function,let,const,var"), got);

    got.clear();
    TypeScriptClass header = TestElements.of(TypeScriptClass.class, answers("getNode", TestElements.of(ASTNode.class, Map.of())));
    // The same top-level statement, now with a class as its previous sibling, i.e. right after a
    // class header.
    JSExpressionStatement afterHeader = TestElements.of(JSExpressionStatement.class, answers("getParent", file, "getPrevSibling", header));
    assertFalse(contributor.process(consumer, caretIn(TestElements.of(JSReferenceExpression.class, answers("getParent", afterHeader)))));
    // The top-level declaration group is still reported first at priority 5. Extends and
    // implements follow as separate groups at 102, and process now returns false.
    assertEquals(List.of("5 true class,enum,interface,declare,abstract,async,export,type,module,namespace,import",
                         "102 true extends", "102 true implements"), got);
  }
}
