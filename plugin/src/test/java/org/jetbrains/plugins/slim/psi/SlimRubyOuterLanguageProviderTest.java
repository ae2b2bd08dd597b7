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

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Ruby as the outer language of Slim files, as the descriptor joins it: its file element type and statement containers. */
class SlimRubyOuterLanguageProviderTest {
  @Test
  void registeredProviderGivesSlimFileTypeAndRubyContainers() {
    SlimOuterLanguageProvider provider = ExtensionPointName.<SlimOuterLanguageProvider>create("org.jetbrains.plugins.slim.outerLanguageProvider")
      .findExtensionOrFail(SlimRubyOuterLanguageProvider.class);

    IStubFileElementType fileType = assertInstanceOf(IStubFileElementType.class, provider.getFileElementType());
    assertSame(SlimLanguage.INSTANCE, fileType.getLanguage());
    assertEquals(88, fileType.getStubVersion());
    assertEquals(List.of(RubyStubElementTypes.TOP_LEVEL_CONTAINER, RubyElementTypes.BODY_STATEMENT, RubySlimElementTypes.COMPOUND_STATEMENT),
                 provider.getContainerElementTypes());
  }

  /** The nodes under the node that are not single tokens, as TYPE(children), and each token run as its text. */
  private static String tree(ASTNode node) {
    StringBuilder out = new StringBuilder(node.getElementType().toString());
    if (node.getFirstChildNode() == null) return out.append(node.getTextLength() == 0 ? "" : "'" + node.getText().trim() + "'").toString();
    out.append("(");
    for (ASTNode child = node.getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if (child.getFirstChildNode() != null || child.getTextLength() == 0) out.append(tree(child)).append(" ");
    }
    return out.toString().trim() + ")";
  }

  @Test
  void slimTextIsParsedUnderTheProvidersFileType() {
    SlimOuterLanguageProvider provider = ExtensionPointName.<SlimOuterLanguageProvider>create("org.jetbrains.plugins.slim.outerLanguageProvider")
      .findExtensionOrFail(SlimRubyOuterLanguageProvider.class);
    String text = "doctype html\nhtml\n  body\n    h1#title.big class=\"x #{@y}\" Hello\n    ul: li = link_to 'a', b\n" +
                  "    - if ok\n      p.note = @text\n";
    PsiElement psi = new PsiElement() {
      @Override
      public PsiFile getContainingFile() {
        return new PsiFile() {};
      }
    };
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
    ASTNode document = provider.getFileElementType().parseContents(chameleon);
    System.out.println(tree(document));
  }
}
