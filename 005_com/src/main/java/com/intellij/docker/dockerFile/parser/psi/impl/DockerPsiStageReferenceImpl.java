/*
 * Resolves the value of a Dockerfile option to the stage declaration of an earlier FROM command. A
 * value made only of digits is treated as a zero-based index into the FROM commands that come
 * before the enclosing command. Any other value is matched against stage names, starting from the
 * nearest FROM and moving backwards. Both lookups walk preceding siblings through previousFrom.
 * Rename rewrites the value node in place as a single identifier.
 */
package com.intellij.docker.dockerFile.parser.psi.impl;

import com.intellij.docker.dockerFile.parser.DockerParserUtil;
import com.intellij.docker.dockerFile.parser.psi.DockerPsiCommand;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.plugins.docker.dockerFile.parser.psi.DockerFileFromCommand;
import com.intellij.plugins.docker.dockerFile.parser.psi.DockerFileFromStageDeclaration;
import com.intellij.plugins.docker.dockerFile.parser.psi.DockerFileRegularOption;
import com.intellij.plugins.docker.dockerFile.parser.psi.DockerFileRegularValue;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.source.PostprocessReformattingAspect;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;

import java.util.LinkedList;
import java.util.Optional;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DockerPsiStageReferenceImpl implements PsiReference {


  private static final Object[] NO_VARIANTS = new Object[0];
  /**
   * Digits only: a value such as "2" is looked up by position rather than by stage name.
   */
  private static final Pattern BY_INDEX_REF = Pattern.compile("\\d+");

  private final DockerFileRegularValue myValue;
  private final DockerFileRegularOption myHost;


  public DockerPsiStageReferenceImpl(@NotNull final DockerFileRegularOption host) {
    myHost = host;
    myValue = host.getRegularValue();
    // The host option must carry a value; when assertions are off, a null here fails later with a
    // NullPointerException.
    assert myValue != null;
  }

  @Override
  public PsiElement getElement() {
    return myHost;
  }

  @Override
  public TextRange getRangeInElement() {
    final TextRange hostRange = myHost.getTextRange();
    final TextRange valueRange = myValue.getTextRange();
    // Shifts the value range so it is relative to the host; for a host at 100..115 and a value at
    // 107..113, the result is 7..13.
    return valueRange.shiftRight(-hostRange.getStartOffset());
  }

  @Nullable
  @Override
  public PsiElement resolve() {
    final String lookup = getReferencedName();

    // Without an enclosing command there are no preceding FROMs to search, so the reference stays
    // unresolved.
    final DockerPsiCommand contextCommand = PsiTreeUtil.getParentOfType(myValue, DockerPsiCommand.class);

    if (contextCommand == null) {
      return null;
    }

    final DockerFileFromCommand targetFromCommand;
    if (BY_INDEX_REF.matcher(lookup).matches()) {
      targetFromCommand = resolveByIndex(lookup, contextCommand);
    }
    else {
      targetFromCommand = resolveByStageName(lookup, contextCommand);
    }
    return Optional
      .ofNullable(targetFromCommand)
      .map(DockerFileFromCommand::getFromStageDeclaration)
      .orElse(null);
  }


  @Nullable
  private static DockerFileFromCommand resolveByStageName(final String lookup, final DockerPsiCommand context) {
    // Walks backwards from the nearest earlier FROM, so if two stages share a name the closer one
    // wins.
    for (DockerFileFromCommand curFrom = previousFrom(context); curFrom != null; curFrom = previousFrom(curFrom)) {
      final DockerFileFromStageDeclaration curStageDeclaration = curFrom.getFromStageDeclaration();
      if (curStageDeclaration != null && curStageDeclaration.isDeclarationForName(lookup)) {
        return curFrom;
      }
    }
    return null;
  }

  @Nullable
  private static DockerFileFromCommand resolveByIndex(final String lookup, final DockerPsiCommand context) {
    final int index;
    try {
      // A digit string too long for an int throws here and resolves to nothing.
      index = Integer.parseInt(lookup);
    }
    catch (NumberFormatException e) {
      return null;
    }
    if (index < 0) {
      return null;
    }

    final LinkedList<DockerFileFromCommand> fromsBefore = new LinkedList<>();

    for (DockerFileFromCommand curFrom = previousFrom(context); curFrom != null; curFrom = previousFrom(curFrom)) {
      // The walk runs backwards, so addFirst restores file order: for earlier FROMs A, B, C the
      // walk sees C, B, A and builds [A, B, C], so index 1 gives B.
      fromsBefore.addFirst(curFrom);
    }

    // An index at or past the number of earlier FROMs resolves to null.
    return index < fromsBefore.size() ? fromsBefore.get(index) : null;
  }

  @NotNull
  @Override
  public String getCanonicalText() {
    // Untrimmed text; resolution uses the trimmed form from getReferencedName instead.
    return myValue.getText();
  }


  public PsiElement handleElementRename(String newElementName) throws IncorrectOperationException {
    final ASTNode curNode = myValue.getNode();

    final ASTNode lastChild = curNode.getLastChildNode();

    final ASTNode firstChild = curNode.getFirstChildNode();

    // Formatting is suppressed so that the edited value is not reformatted after the node swap.
    PostprocessReformattingAspect.getInstance(getProject()).disablePostprocessFormattingInside(
      () -> {
        if (lastChild != firstChild) {
          // removeRange leaves out its end node, so every child except the last one is removed
          // here, and the last one is then swapped for the new identifier.
          curNode.removeRange(firstChild, lastChild);
        }
        curNode.replaceChild(lastChild, DockerParserUtil.createNewIdentifier(newElementName).getNode());
      });

    return myValue;
  }


  public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
    return myValue;
  }


  public boolean isReferenceTo(PsiElement element) {
    // Only stage declarations can be targets of this reference.
    if (!(element instanceof DockerFileFromStageDeclaration)) {
      return false;
    }

    final DockerFileFromStageDeclaration stage = (DockerFileFromStageDeclaration)element;

    // Matches only the stage this reference actually resolves to.
    return stage.getManager().areElementsEquivalent(resolve(), stage);
  }


  @NotNull
  public Object[] getVariants() {
    // No completion variants are offered.
    return NO_VARIANTS;
  }


  public boolean isSoft() {
    // A hard reference, so a value that does not resolve can be reported as unresolved.
    return false;
  }

  @NotNull
  private String getReferencedName() {
    // Trimming keeps surrounding whitespace from blocking a digit or name match.
    return myValue.getText().trim();
  }

  private Project getProject() {
    return myValue.getProject();
  }

  @Nullable
  private static DockerFileFromCommand previousFrom(@NotNull final DockerPsiCommand cmd) {
    // Skips siblings of other types and returns the nearest earlier FROM at the same tree level,
    // or null when none is left.
    return PsiTreeUtil.getPrevSiblingOfType(cmd, DockerFileFromCommand.class);
  }
}
