/*
 * Checks how DockerSyntaxHighlighter assigns colours to Dockerfile tokens and how the ONBUILD PSI
 * element dispatches visitors. Keyword, comment, number and bracket tokens each map to one
 * attributes key, and identifiers map to none. The ONBUILD element calls the Docker-specific visit
 * method for a DockerFileVisitor and the generic visitElement for any other visitor.
 */
package com.intellij.docker.dockerFile.highlighting.highlight;

import com.intellij.docker.dockerFile.lexer.DockerLexer;
import com.intellij.docker.dockerFile.lexer.DockerTokenTypeSets;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.plugins.docker.dockerFile.lexer.DockerTokenTypes;
import com.intellij.plugins.docker.dockerFile.parser.impl.DockerFileOnbuildCommandImpl;
import com.intellij.plugins.docker.dockerFile.parser.psi.DockerFileOnbuildCommand;
import com.intellij.plugins.docker.dockerFile.parser.psi.DockerFileVisitor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class DockerSyntaxHighlighterTest {
  @Test
  void instructionsOperatorsCommentsAndBracketsGetTheirColours() {
    DockerSyntaxHighlighter highlighter = new DockerSyntaxHighlighter();
    // FROM and SIMPLE_OPERATOR both get the keyword colour.
    assertArrayEquals(new TextAttributesKey[]{DockerSyntaxHighlighterColors.KEYWORD}, highlighter.getTokenHighlights(DockerTokenTypes.FROM));
    assertArrayEquals(new TextAttributesKey[]{DockerSyntaxHighlighterColors.KEYWORD},
                      highlighter.getTokenHighlights(DockerTokenTypes.SIMPLE_OPERATOR));
    assertArrayEquals(new TextAttributesKey[]{DockerSyntaxHighlighterColors.COMMENTS},
                      highlighter.getTokenHighlights(DockerTokenTypeSets.SINGLE_LINE_COMMENT));
    assertArrayEquals(new TextAttributesKey[]{DockerSyntaxHighlighterColors.NUMBER},
                      highlighter.getTokenHighlights(DockerTokenTypes.VERSION_LITERAL));
    assertArrayEquals(new TextAttributesKey[]{DockerSyntaxHighlighterColors.BRACKETS}, highlighter.getTokenHighlights(DockerTokenTypes.LBRACKET));
    // Identifiers get an empty array, not null.
    assertEquals(0, highlighter.getTokenHighlights(DockerTokenTypes.IDENTIFIER).length);
    assertInstanceOf(DockerLexer.class, highlighter.getHighlightingLexer());
  }

  @Test
  void onbuildVisitsDockerVisitorsSpecificallyAndOthersGenerically() {
    // The element is created directly rather than parsed, so it has no FROM command inside it.
    DockerFileOnbuildCommandImpl onbuild = new DockerFileOnbuildCommandImpl(() -> DockerTokenTypes.ONBUILD_COMMAND);
    List<String> visits = new ArrayList<>();
    // A DockerFileVisitor has visitOnbuildCommand called, while a plain PsiElementVisitor falls
    // back to visitElement; the order of the list confirms both calls.
    onbuild.accept(new DockerFileVisitor() {
      @Override public void visitOnbuildCommand(@NotNull DockerFileOnbuildCommand o) { visits.add("onbuild"); }
    });
    onbuild.accept(new PsiElementVisitor() {
      @Override public void visitElement(@NotNull PsiElement element) { visits.add("element"); }
    });
    assertEquals(List.of("onbuild", "element"), visits);
    assertNull(onbuild.getFromCommand());
  }
}
