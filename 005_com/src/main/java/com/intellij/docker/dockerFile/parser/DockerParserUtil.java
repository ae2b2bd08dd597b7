package com.intellij.docker.dockerFile.parser;

import com.intellij.docker.dockerFile.DockerLanguage;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.plugins.docker.dockerFile.lexer.DockerTokenTypes;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileFactory;
import com.intellij.util.IncorrectOperationException;

/**
 * Makes Dockerfile PSI from text through the Dockerfile parser.
 */
public final class DockerParserUtil {
  private DockerParserUtil() {
  }

  /**
   * The name as an option's value reads it (in "COPY --from=name"): its one token, or the value of the tokens it
   * lexes into.
   */
  public static PsiElement createNewIdentifier(String name) {
    PsiElement file = PsiFileFactory.getInstance(ProjectManager.getInstance().getDefaultProject())
      .createFileFromText("Dockerfile", DockerLanguage.INSTANCE, "COPY --from=" + name + " / /\n");
    ASTNode value = file.getNode().findChildByType(DockerTokenTypes.ADD_OR_COPY_COMMAND);
    value = value == null ? null : value.findChildByType(DockerTokenTypes.REGULAR_OPTION);
    value = value == null ? null : value.findChildByType(DockerTokenTypes.REGULAR_VALUE);
    if (value == null || !value.getText().equals(name)) throw new IncorrectOperationException("Not a Dockerfile option value: " + name);
    return value.getFirstChildNode() == value.getLastChildNode() ? value.getFirstChildNode().getPsi() : value.getPsi();
  }
}
