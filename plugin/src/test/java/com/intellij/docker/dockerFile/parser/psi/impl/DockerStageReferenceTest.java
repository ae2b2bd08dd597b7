/*
 * Tests DockerPsiStageReferenceImpl on small classes that implement only the PSI methods it calls.
 * Each instruction links to the instruction before it through its previous sibling, and copyFrom
 * wires a COPY whose option value points back to its option and the option to the command. The
 * tests expect only FROM instructions before the COPY to count, matched either by exact stage name
 * or by zero-based index.
 */
package com.intellij.docker.dockerFile.parser.psi.impl;

import com.intellij.openapi.util.TextRange;
import com.intellij.plugins.docker.dockerFile.parser.psi.DockerFileAddOrCopyCommand;
import com.intellij.plugins.docker.dockerFile.parser.psi.DockerFileFromCommand;
import com.intellij.plugins.docker.dockerFile.parser.psi.DockerFileFromStageDeclaration;
import com.intellij.plugins.docker.dockerFile.parser.psi.DockerFileRegularOption;
import com.intellij.plugins.docker.dockerFile.parser.psi.DockerFileRegularValue;
import com.intellij.psi.PsiElement;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A small Dockerfile PSI: instructions know their previous sibling; the option value knows its option and command. */
class DockerStageReferenceTest {
  private static class Stage implements DockerFileFromStageDeclaration {
    final String myName;

    Stage(String name) { myName = name; }

    /**
     * A null name never matches, so a FROM without a stage can be found only by index.
     */
    @Override public boolean isDeclarationForName(String name) { return myName != null && myName.equals(name); }
    @Override public String getName() { return myName; }
  }

  /**
   * Each FROM keeps its predecessor, so a chain ends at the most recent instruction.
   */
  private static class From implements DockerFileFromCommand {
    final PsiElement myPrev;
    final Stage myStage;

    /**
     * Every FROM builds its own declaration, even when its name is null.
     */
    From(PsiElement prev, String stageName) { myPrev = prev; myStage = new Stage(stageName); }

    @Override public DockerFileFromStageDeclaration getFromStageDeclaration() { return myStage; }
    @Override public PsiElement getPrevSibling() { return myPrev; }
  }

  private static class Copy implements DockerFileAddOrCopyCommand {
    final PsiElement myPrev;

    Copy(PsiElement prev) { myPrev = prev; }

    /**
     * A COPY knows only what comes before it; the reference walks back from here.
     */
    @Override public PsiElement getPrevSibling() { return myPrev; }
  }

  /** COPY --from=text, the option at offset 5 and its value at offset 12. */
  private static DockerPsiStageReferenceImpl copyFrom(PsiElement prev, String text) {
    Copy copy = new Copy(prev);
    DockerFileRegularOption option = new DockerFileRegularOption() {
      final DockerFileRegularValue myValue = new DockerFileRegularValue() {
        @Override public String getText() { return text; }
        // Inside the value's anonymous class "this" is the value, so the enclosing option is
        // returned through option().
        @Override public PsiElement getParent() { return option(); }
        // The value starts after "COPY --from=": "COPY " spans 5 characters and "--from=" 7,
        // giving 5 + 7 = 12.
        @Override public TextRange getTextRange() { return TextRange.from(12, text.length()); }
      };

      DockerFileRegularOption option() { return this; }

      @Override public DockerFileRegularValue getRegularValue() { return myValue; }
      @Override public PsiElement getParent() { return copy; }
      // For "builder" the option covers 5 to 19 and the value covers 12 to 19.
      @Override public TextRange getTextRange() { return TextRange.from(5, 7 + text.length()); }
    };
    return new DockerPsiStageReferenceImpl(option);
  }

  @Test
  void copyFromResolvesToAnEarlierStageByNameOrByIndex() {
    From base = new From(null, null);
    From builder = new From(base, "builder");
    DockerPsiStageReferenceImpl byName = copyFrom(builder, "builder");
    assertSame(builder.myStage, byName.resolve());
    // The range is relative to the option: 12 - 5 = 7, up to 7 + 7 = 14.
    assertEquals(new TextRange(7, 14), byName.getRangeInElement());
    assertTrue(byName.isReferenceTo(builder.myStage));
    assertFalse(byName.isReferenceTo(base.myStage));

    // Index 0 is the first FROM, which is base even though it has no name; index 1 is builder.
    assertSame(base.myStage, copyFrom(builder, "0").resolve());
    assertSame(builder.myStage, copyFrom(builder, "1").resolve());
  }

  @Test
  void unknownNamesAndIndexesPastTheEarlierStagesResolveToNothing() {
    From base = new From(null, "base");
    // One earlier FROM means only index 0 exists, so index 1 is out of range.
    assertNull(copyFrom(base, "1").resolve());
    assertNull(copyFrom(base, "builder").resolve());
    // Only stages before the instruction count.
    assertNull(copyFrom(null, "0").resolve());
  }
}
