/*
 * Looks up the Ruby outer-language provider through the Slim extension point and checks three
 * things it gives: its stub file element type for the Slim language, its stub version, and its
 * statement container types in order. The second test parses a multi-line Slim text through that
 * file element type with a minimal chameleon node. It then reduces the resulting tree to a
 * bracketed outline of tags, arguments and doctypes.
 */
package org.jetbrains.plugins.slim.psi;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IStubFileElementType;
import org.jetbrains.plugins.ruby.ruby.lang.parser.RubyElementTypes;
import org.jetbrains.plugins.ruby.ruby.lang.parser.RubyStubElementTypes;
import org.jetbrains.plugins.slim.RubySlimElementTypes;
import org.jetbrains.plugins.slim.SlimLanguage;
import org.jetbrains.plugins.slim.SlimOuterLanguageProvider;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Ruby as the outer language of Slim files, as the descriptor joins it: its file element type and statement containers. */
class SlimRubyOuterLanguageProviderTest {
  @Test
  void registeredProviderGivesSlimFileTypeAndRubyContainers() {
    // findExtensionOrFail throws if the provider is not registered at this point, so registration
    // is checked as well.
    SlimOuterLanguageProvider provider = ExtensionPointName.<SlimOuterLanguageProvider>create("org.jetbrains.plugins.slim.outerLanguageProvider")
      .findExtensionOrFail(SlimRubyOuterLanguageProvider.class);

    IStubFileElementType fileType = assertInstanceOf(IStubFileElementType.class, provider.getFileElementType());
    assertSame(SlimLanguage.INSTANCE, fileType.getLanguage());
    assertEquals(88, fileType.getStubVersion());
    // The list is compared with equals, so the order of the container types matters too.
    assertEquals(List.of(RubyStubElementTypes.TOP_LEVEL_CONTAINER, RubyElementTypes.BODY_STATEMENT, RubySlimElementTypes.COMPOUND_STATEMENT),
                 provider.getContainerElementTypes());
  }

  /** The tags under the node, each as its first token and its own tags, and the arguments and doctypes as their text. */
  private static String tags(ASTNode node) {
    List<String> parts = new ArrayList<>();
    for (ASTNode child = node.getFirstChildNode(); child != null; child = child.getTreeNext()) {
      IElementType type = child.getElementType();
      // A tag is shown by the text of its first child node followed by its own outline. The
      // control line "- if ok" therefore shows up whole as a tag with p nested in it.
      if (type == SlimElementTypes.SLIM_TAG) parts.add(child.getFirstChildNode().getText() + tags(child));
      else if (type == SlimElementTypes.SLIM_ARGUMENT || type == SlimElementTypes.SLIM_DOCTYPE) parts.add(child.getText());
    }
    // A node with nothing to show gives "", so a leaf tag such as li prints bare.
    return parts.isEmpty() ? "" : "(" + String.join(" ", parts) + ")";
  }

  @Test
  void slimTextIsParsedUnderTheProvidersFileType() {
    SlimOuterLanguageProvider provider = ExtensionPointName.<SlimOuterLanguageProvider>create("org.jetbrains.plugins.slim.outerLanguageProvider")
      .findExtensionOrFail(SlimRubyOuterLanguageProvider.class);
    // The text holds a doctype, a nesting chain from html through body, and an h1 with an id, a
    // class and an interpolated attribute. It also holds an inline "ul: li" and a Ruby control
    // line with an indented p.note under it.
    String text = "doctype html\nhtml\n  body\n    h1#title.big class=\"x #{@y}\" Hello\n    ul: li = link_to 'a', b\n" +
                  "    - if ok\n      p.note = @text\n";
    // The chameleon's PSI answers getContainingFile with a bare PsiFile.
    PsiElement psi = new PsiElement() {
      @Override
      public PsiFile getContainingFile() {
        return new PsiFile() {};
      }
    };
    // The chameleon answers only its element type, its text and its PSI.
    ASTNode chameleon = new ASTNode() {
      @Override
      public IElementType getElementType() {
        return provider.getFileElementType();
      }

      @Override
      public String getText() {
        return text;
      }

      @Override
      public PsiElement getPsi() {
        return psi;
      }
    };
    // Through the registered parser definition: the JFlex lexer, the builder and the program's SlimParser.
    ASTNode document = provider.getFileElementType().parseContents(chameleon);
    assertEquals(SlimElementTypes.SLIM_DOCUMENT, document.getElementType());
    // The root node's text equals the input, so no character is lost in parsing.
    assertEquals(text, document.getText());
    // The h1 keeps its three arguments, li nests under ul, and p under the control line shows only
    // .note. The "= ..." Ruby parts and the text "Hello" are not arguments or tags, so they do not
    // appear.
    assertEquals("(doctype html html(body(h1(#title .big class=\"x #{@y}\") ul(li) - if ok(p(.note)))))", tags(document));
  }
}
