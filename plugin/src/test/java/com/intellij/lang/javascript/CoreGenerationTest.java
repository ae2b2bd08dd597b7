/*
 * Tests a TypeScript entity name PSI class on hand-built trees, and the JavaScript go-to-symbol
 * contributor. The nested Node adds two things to the first test's tree node: offsets found by
 * summing the text lengths of earlier siblings up the parent chain, and a PSI element that is made
 * on first request and kept. Entity-name nodes get a TypeScriptEntityNameImpl, and every other
 * node gets a small anonymous element. entityName nests dotted names from the innermost part out,
 * and the tests read reference names, ranges and the qualifier chain from the outermost node. The
 * last two tests call the contributor directly, first on the default project and then on a proxy
 * project.
 */
package com.intellij.lang.javascript;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.index.JavaScriptSymbolContributor;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.lang.typescript.psi.impl.TypeScriptEntityNameImpl;
import com.intellij.navigation.ChooseByNameContributor;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Classes of another generation brought in beside the built core: the TypeScript entity name (a dotted name in a type
 * position) and go to symbol over the JavaScript index.
 */
class CoreGenerationTest {
  /** A tree node that also knows its offset and makes the entity name's PSI. */
  private static final class Node extends CoreDialectParserDefinitionsAndStubFactoryTest.Node {
    /**
     * Kept after the first getPsi call, so asking a node again gives the same element; the
     * qualifier chain and the assertSame on the reference depend on that.
     */
    private PsiElement myPsi;

    Node(IElementType type, String text, Node... children) {
      super(type, text, children);
    }

    @Override
    public int getStartOffset() {
      // A root starts at 0; each other node starts where its parent starts plus the lengths of the
      // siblings before it.
      if (myParent == null) return 0;
      // Recursion up to the root, so the cost grows with depth times sibling count.
      int offset = myParent.getStartOffset();
      for (CoreDialectParserDefinitionsAndStubFactoryTest.Node sibling : myParent.myChildren) {
        if (sibling == this) break;
        // For the outer node of "a.b.C" the C token is preceded by "a.b" (3) and "." (1), so it
        // starts at 0 + 3 + 1 = 4, the start of the asserted range (4, 5).
        offset += sibling.myText.length();
      }
      return offset;
    }

    @Override
    public PsiElement getPsi() {
      if (myPsi == null) {
        // Nodes that are not entity names get an element that answers only its text and its offset
        // in the parent.
        myPsi = myType == TypeScriptElementTypes.ENTITY_NAME ? new TypeScriptEntityNameImpl(this) : new PsiElement() {
          @Override
          public String getText() {
            return myText;
          }

          @Override
          public int getStartOffsetInParent() {
            // Node.this names the enclosing tree node rather than the anonymous element, so the
            // offset comes from the tree.
            return Node.this.getStartOffsetInParent();
          }
        };
      }
      return myPsi;
    }
  }

  private static Node token(IElementType type, String text) {
    return new Node(type, text);
  }

  /** The entity name {@code qualifier.name}, or a plain {@code name} without a qualifier. */
  private static Node entityName(Node qualifier, IElementType nameType, String name) {
    // Without a qualifier the entity name has one child, the name token, whose type may be a
    // keyword token as well as an identifier.
    if (qualifier == null) return new Node(TypeScriptElementTypes.ENTITY_NAME, name, token(nameType, name));
    // The text is the qualifier's text plus "." plus the name, so it always equals the children's
    // texts joined; getStartOffset relies on that to compute offsets.
    return new Node(TypeScriptElementTypes.ENTITY_NAME, qualifier.getText() + "." + name,
                    qualifier, token(JSTokenTypes.DOT, "."), token(nameType, name));
  }

  @Test
  void aDottedEntityNameRefersToItsLastPartAndChainsItsQualifiers() {
    // Built from the inside out: "a", then "a.b" around it, then "a.b.C" around that.
    Node outer = entityName(entityName(entityName(null, JSTokenTypes.IDENTIFIER, "a"), JSTokenTypes.IDENTIFIER, "b"),
                            JSTokenTypes.IDENTIFIER, "C");
    TypeScriptEntityNameImpl name = (TypeScriptEntityNameImpl)outer.getPsi();
    assertEquals("a.b.C", name.getCanonicalText());
    assertEquals("C", name.getReferenceName());
    // The entity name is its own reference, so getReference returns the element itself.
    assertSame(name, name.getReference());
    // the reference covers the last part only: "C" starts at offset 4 of "a.b.C"
    assertEquals(new TextRange(4, 5), name.getRangeInElement());

    TypeScriptEntityNameImpl qualifier = (TypeScriptEntityNameImpl)name.getQualifier();
    assertNotNull(qualifier);
    assertEquals("b", qualifier.getReferenceName());
    TypeScriptEntityNameImpl innermost = (TypeScriptEntityNameImpl)qualifier.getQualifier();
    assertNotNull(innermost);
    assertEquals("a", innermost.getReferenceName());
    assertNull(innermost.getQualifier());
    // The entity name offers no completion variants.
    assertEquals(0, name.getVariants().length);
  }

  @Test
  void aContextualKeywordNamesAnEntityAndRenamingGoesThroughBindingOnly() {
    // "type" and "module" are keywords TypeScript lets stand as names
    TypeScriptEntityNameImpl name = (TypeScriptEntityNameImpl)entityName(entityName(null, JSTokenTypes.MODULE_KEYWORD, "module"),
                                                                         JSTokenTypes.TYPE_KEYWORD, "type").getPsi();
    assertEquals("type", name.getReferenceName());
    assertEquals("module", ((TypeScriptEntityNameImpl)name.getQualifier()).getReferenceName());
    assertThrows(IncorrectOperationException.class, () -> name.handleElementRename("other"));
    // The null is cast to JSExpression to select the replace overload that takes an expression.
    assertThrows(UnsupportedOperationException.class, () -> name.replace((com.intellij.lang.javascript.psi.JSExpression)null));
    // a name without an identifier token has none, and its range is the whole element
    TypeScriptEntityNameImpl empty = (TypeScriptEntityNameImpl)new Node(TypeScriptElementTypes.ENTITY_NAME, "").getPsi();
    assertNull(empty.getReferenceName());
    assertEquals(new TextRange(0, 0), empty.getRangeInElement());
  }

  @Test
  void goToSymbolAsksTheProjectsJavaScriptIndex() {
    // The contributor is taken from the extensions registered under the go-to-symbol point;
    // orElseThrow fails the test if no JavaScriptSymbolContributor is registered there.
    JavaScriptSymbolContributor contributor = ExtensionPointName.<ChooseByNameContributor>create("com.intellij.gotoSymbolContributor")
      .getExtensionList().stream().filter(JavaScriptSymbolContributor.class::isInstance).map(JavaScriptSymbolContributor.class::cast)
      .findFirst().orElseThrow();
    Project project = ProjectManager.getInstance().getDefaultProject();
    // the project's index answers: nothing is indexed in the stand-in host, so it offers no names
    assertNotNull(com.intellij.lang.javascript.index.JavaScriptIndex.getInstance(project));
    // The index exists for the default project, but the contributor returns an empty name array.
    assertArrayEquals(new String[0], contributor.getNames(project, true));
  }

  @Test
  void aProjectWithoutTheJavaScriptIndexOffersNoSymbols() {
    // The proxy answers every boolean-returning method with false and every other with null, so
    // the project gives no services at all, the JavaScript index included.
    Project project = (Project)Proxy.newProxyInstance(Project.class.getClassLoader(), new Class<?>[]{Project.class},
                                                      (proxy, method, args) -> method.getReturnType() == boolean.class ? false : null);
    JavaScriptSymbolContributor contributor = new JavaScriptSymbolContributor();
    // With no index to ask, both lookups give empty arrays instead of failing.
    assertEquals(0, contributor.getNames(project, true).length);
    assertEquals(0, contributor.getItemsByName("Greeter", "Greeter", project, true).length);
  }
}
