/*
 * Exercises two parts of the JavaScript core. First, a tree built through PsiBuilderImpl with a
 * tiny word lexer checks what PSI an imported-binding node gets. Second, a JavaScript file stub
 * makes a round trip through its file element type. Words splits text into runs of spaces and
 * non-spaces. The first test places markers by hand, so no JavaScript parser runs and the tree
 * holds only the nodes the markers make. The second test serialises a stub into a byte array,
 * reads it back through the same type, and compares element type, referenced paths and the ES6
 * flag.
 */
package com.intellij.lang.javascript;

import com.intellij.lang.ASTNode;
import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportedBindingImpl;
import com.intellij.lang.impl.PsiBuilderImpl;
import com.intellij.lang.javascript.psi.stubs.impl.JSFileCachedData;
import com.intellij.lang.javascript.psi.stubs.impl.JSFileStubImpl;
import com.intellij.lang.javascript.stubs.serializers.JSFileStubSerializer;
import com.intellij.lang.javascript.types.JSFileElementType;
import com.intellij.lexer.Lexer;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/** The element made for an ES6 imported binding, and a JavaScript file stub written and read through the file element type. */
class CoreImportedBindingAndFileElementTypeTest {
  /**
   * The definition registered for plain JavaScript, whose file node type is a JSFileElementType,
   * as the cast in the stub test requires.
   */
  private static ParserDefinition javaScript() {
    return LanguageParserDefinitions.INSTANCE.forLanguage(JavascriptLanguage.INSTANCE);
  }

  /** Words as identifiers, spaces as white space. */
  private static final class Words extends Lexer {
    /**
     * Empty until start is called, so getTokenType reports no token before any text is given.
     */
    private CharSequence myText = "";
    private int myStart;
    private int myEnd;

    @Override
    public void start(CharSequence buffer, int startOffset, int endOffset, int initialState) {
      // Text past endOffset is cut off, but text before startOffset is kept, so token offsets stay
      // relative to the whole buffer; initialState is not used.
      myText = buffer.subSequence(0, endOffset);
      // The previous end is set to the start offset so that the advance below opens the first
      // token there.
      myEnd = startOffset;
      advance();
    }

    @Override
    public void advance() {
      myStart = myEnd;
      // At the end of the text the start equals the length, and getTokenType then returns null to
      // end the token stream.
      if (myStart >= myText.length()) return;
      boolean space = myText.charAt(myStart) == ' ';
      // A token grows while each next character matches its first in being a space or not: "import
      // a" gives "import" (0 to 6), " " (6 to 7) and "a" (7 to 8).
      myEnd = myStart + 1;
      while (myEnd < myText.length() && (myText.charAt(myEnd) == ' ') == space) myEnd++;
    }

    @Override
    public IElementType getTokenType() {
      if (myStart >= myText.length()) return null;
      // Every non-space run is an identifier, including the word import; the test relies only on
      // the marker placed around a.
      return myText.charAt(myStart) == ' ' ? TokenType.WHITE_SPACE : JSTokenTypes.IDENTIFIER;
    }

    @Override
    public int getTokenStart() {
      return myStart;
    }

    @Override
    public int getTokenEnd() {
      return myEnd;
    }
  }

  @Test
  void anImportedBindingNodeGetsTheImportedBindingElementNamedByItsIdentifier() {
    // The binding type is reached through JSStubElementTypes, as the parsers do.
    PsiBuilder builder = new PsiBuilderImpl(null, javaScript(), new Words(), null, "import a");
    // The root marker is opened before the first token so that it spans the whole text.
    PsiBuilder.Marker root = builder.mark();
    builder.advanceLexer(); // import
    // Opened after the builder has moved past "import", so the marker starts at "a", with the
    // white space between left out of the binding.
    PsiBuilder.Marker binding = builder.mark();
    builder.advanceLexer(); // a
    // Markers nest, so the binding is closed before the root that encloses it.
    binding.done(JSStubElementTypes.IMPORTED_BINDING);
    root.done(JSFileElementTypes.FILE);

    // findChildByType looks among the root's direct children, where the binding marker put its
    // node.
    ASTNode node = builder.getTreeBuilt().findChildByType(JSStubElementTypes.IMPORTED_BINDING);
    assertNotNull(node);
    PsiElement element = node.getPsi();
    assertInstanceOf(ES6ImportedBindingImpl.class, element);
    // The name comes from the identifier inside the binding, "a", the only token the binding
    // marker covers.
    assertEquals("a", ((ES6ImportedBindingImpl)element).getName());
  }

  @Test
  void aFileStubWrittenThroughTheRegisteredFileElementTypeComesBackUnderThatType() throws Exception {
    JSFileElementType type = (JSFileElementType)javaScript().getFileNodeType();
    // The serializer built for this type shares the type's external id, so stubs written under the
    // one are read back under the other.
    assertEquals(new JSFileStubSerializer(type).getExternalId(), type.getExternalId());
    JSFileCachedData data = new JSFileCachedData();
    // Sets the ES6 flag in the cached data; the assertion after the round trip checks that it
    // survives.
    data.setHasES6Syntax();
    JSFileStubImpl stub = new JSFileStubImpl(type, data, Set.of("lib/a.d.ts"));

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The stub goes into an in-memory byte array, so nothing is written to disk.
    type.serialize(stub, new StubOutputStream(bytes));
    // The null argument stands where the parent stub goes; a file stub is the top of its stub
    // tree.
    JSFileStubImpl read = type.deserialize(new StubInputStream(new ByteArrayInputStream(bytes.toByteArray())), null);

    // The element type read back is the same instance that wrote the stub, not a copy.
    assertSame(type, read.getFileElementType());
    assertEquals(Set.of("lib/a.d.ts"), read.getReferencedPaths());
    assertTrue(read.getCachedData().hasES6Syntax());
  }
}
