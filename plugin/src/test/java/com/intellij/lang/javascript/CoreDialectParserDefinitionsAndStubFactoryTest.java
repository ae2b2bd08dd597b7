/*
 * Checks that the parser definitions registered for ECMAScript 6, Flow and plain JavaScript each
 * give their own file root element type, then decides on small hand-built trees which definition
 * expressions the stub factory keeps. Node gives tree navigation over fixed child lists, with each
 * parent pointer set by the parent's constructor, so trees are built from the leaves upward.
 * definition() wraps a definition node in an assignment and an expression statement under a
 * container, optionally after a 'use strict' statement, and returns the inner definition node. The
 * factory then climbs from that node through the parent links. name() and qualified() build the
 * assignment targets.
 */
package com.intellij.lang.javascript;

import com.intellij.lang.ASTNode;
import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.javascript.dialects.ECMA6ParserDefinition;
import com.intellij.lang.javascript.dialects.FlowJSParserDefinition;
import com.intellij.lang.javascript.stubs.factories.JSDefinitionExpressionStubFactory;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Dialect parser definitions as the descriptor joins them, and which assignments the stub factory keeps. */
class CoreDialectParserDefinitionsAndStubFactoryTest {
  @Test
  void ecmaScript6FilesGetTheirOwnTreeRootAndItsSubDialectsInheritIt() {
    ParserDefinition es6 = LanguageParserDefinitions.INSTANCE.forLanguage(JavaScriptSupportLoader.ECMA_SCRIPT_6);
    assertInstanceOf(ECMA6ParserDefinition.class, es6);
    // The root carries the dialect: the ES6 definition's file node type is its own element type,
    // and that type reports the ES6 language itself.
    assertSame(JSFileElementTypes.ECMA6_FILE, es6.getFileNodeType());
    assertSame(JavaScriptSupportLoader.ECMA_SCRIPT_6, es6.getFileNodeType().getLanguage());
    // Flow, a kind of ECMAScript 6, registers a definition of its own with its own root
    ParserDefinition flow = LanguageParserDefinitions.INSTANCE.forLanguage(JavaScriptSupportLoader.FLOW_JS);
    assertInstanceOf(FlowJSParserDefinition.class, flow);
    assertSame(JSFileElementTypes.FLOW_FILE, flow.getFileNodeType());
    // plain JavaScript keeps its own definition and root
    ParserDefinition plain = LanguageParserDefinitions.INSTANCE.forLanguage(JavascriptLanguage.INSTANCE);
    // Plain JavaScript is not served by the ES6 definition class, so the ES6 and Flow roots above
    // stay apart from FILE.
    assertFalse(plain instanceof ECMA6ParserDefinition);
    assertSame(JSFileElementTypes.FILE, plain.getFileNodeType());
  }

  /** A syntax tree node linked to its parent and siblings. */
  static class Node implements ASTNode {
    final IElementType myType;
    final String myText;
    final List<Node> myChildren;
    /**
     * Left null for a root; set only by the constructor of the node that takes this one as a
     * child.
     */
    Node myParent;

    Node(IElementType type, String text, Node... children) {
      myType = type;
      myText = text;
      // List.of gives an unmodifiable list and rejects null elements, so the children are fixed
      // once the node exists.
      myChildren = List.of(children);
      // The children exist before their parent, so the parent links are filled in here;
      // getTreeNext and getTreeParent depend on them.
      for (Node child : children) child.myParent = this;
    }

    @Override
    public @NotNull IElementType getElementType() {
      return myType;
    }

    @Override
    public @NotNull String getText() {
      return myText;
    }

    @Override
    public ASTNode getTreeParent() {
      return myParent;
    }

    @Override
    public ASTNode getFirstChildNode() {
      // An empty child list answers null, which is how a leaf reports that it has no first or last
      // child.
      return myChildren.isEmpty() ? null : myChildren.get(0);
    }

    @Override
    public ASTNode getLastChildNode() {
      return myChildren.isEmpty() ? null : myChildren.get(myChildren.size() - 1);
    }

    @Override
    public ASTNode getTreeNext() {
      if (myParent == null) return null;
      // Node does not override equals, so indexOf finds this exact node among its siblings; the
      // search is linear in the sibling count.
      int index = myParent.myChildren.indexOf(this);
      // For the first of two children, index is 0 and 0 + 1 < 2 gives the second child; for the
      // last child the test fails and null ends the sibling chain.
      return index + 1 < myParent.myChildren.size() ? myParent.myChildren.get(index + 1) : null;
    }
  }

  /**
   * A plain element type with no language, used only as the parent of the statements, so the
   * factory sees a statement list without any real file type above it.
   */
  private static final IElementType CONTAINER = new IElementType("CONTAINER", null);

  /** The definition node of {@code <target> = 1;}, in a container that starts with a 'use strict' statement or not. */
  private static Node definition(boolean strict, Node target) {
    // A null target gives an empty definition with no children, which is the case with nothing to
    // define; otherwise the definition's text is copied from its single child.
    Node definition = target == null ? new Node(JSElementTypes.DEFINITION_EXPRESSION, "")
                                     : new Node(JSElementTypes.DEFINITION_EXPRESSION, target.getText(), target);
    Node statement = new Node(JSElementTypes.EXPRESSION_STATEMENT, "",
                              new Node(JSElementTypes.ASSIGNMENT_EXPRESSION, "", definition,
                                       new Node(JSElementTypes.LITERAL_EXPRESSION, "1")));
    // In strict mode the 'use strict' statement comes first in the container and the assignment
    // statement second, so the directive precedes the code it governs.
    if (strict) {
      // The container is built only for its effect on parent links: from the definition, the chain
      // runs definition, assignment, statement, container.
      new Node(CONTAINER, "", new Node(JSElementTypes.EXPRESSION_STATEMENT, "", new Node(JSElementTypes.LITERAL_EXPRESSION, "'use strict'")),
               statement);
    }
    else {
      new Node(CONTAINER, "", statement);
    }
    // The definition node is returned, not the container, because the factory is asked about that
    // node and climbs upward from it.
    return definition;
  }

  private static Node name(String name) {
    // A simple name is a reference expression whose only child is an identifier token with the
    // same text.
    return new Node(JSElementTypes.REFERENCE_EXPRESSION, name, new Node(JSTokenTypes.IDENTIFIER, name));
  }

  private static Node qualified(String qualifier, String name) {
    // For "a" and "b" the text is "a.b", and the children are the reference for a, a dot token and
    // an identifier b. The parts sum to the whole text.
    return new Node(JSElementTypes.REFERENCE_EXPRESSION, qualifier + "." + name, name(qualifier),
                    new Node(JSTokenTypes.DOT, "."), new Node(JSTokenTypes.IDENTIFIER, name));
  }

  @Test
  void anAssignedGlobalNameIsStubbedUnlessStrictModeMakesItAnError() {
    JSDefinitionExpressionStubFactory factory = new JSDefinitionExpressionStubFactory();
    // The same simple name x is stubbed in the non-strict container but not in the strict one.
    // Only the leading 'use strict' statement differs.
    assertTrue(factory.shouldCreateStub(definition(false, name("x"))));
    assertFalse(factory.shouldCreateStub(definition(true, name("x"))));
    // a qualified name sets a property, which strict mode allows
    assertTrue(factory.shouldCreateStub(definition(true, qualified("a", "b"))));
    // nothing to stub without a defined expression
    assertFalse(factory.shouldCreateStub(definition(false, null)));
  }
}
