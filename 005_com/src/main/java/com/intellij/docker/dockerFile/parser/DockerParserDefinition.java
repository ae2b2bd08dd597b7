package com.intellij.docker.dockerFile.parser;

import com.intellij.docker.dockerFile.DockerLanguage;
import com.intellij.docker.dockerFile.DockerPsiFile;
import com.intellij.docker.dockerFile.lexer.DockerLexer;
import com.intellij.docker.dockerFile.lexer.DockerTokenTypeSets;
import com.intellij.docker.dockerFile.parser.psi.impl.DockerPsiCompositeElementImpl;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiParser;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.plugins.docker.dockerFile.lexer.DockerTokenTypes;
import com.intellij.plugins.docker.dockerFile.parser.DockerFileGeneratedParser;
import com.intellij.plugins.docker.dockerFile.parser.impl.DockerFileOnbuildCommandImpl;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.TokenSet;

import org.jetbrains.annotations.NotNull;

/**
 * Lexes and parses Dockerfiles with the grammar's parser.
 */
public class DockerParserDefinition implements ParserDefinition {
  public static final IFileElementType FILE = new IFileElementType("DOCKER_FILE", DockerLanguage.INSTANCE);

  @NotNull
  @Override
  public Lexer createLexer(Project project) {
    return new DockerLexer();
  }

  @NotNull
  @Override
  public PsiParser createParser(Project project) {
    return new DockerFileGeneratedParser();
  }

  @NotNull
  @Override
  public IFileElementType getFileNodeType() {
    return FILE;
  }

  @NotNull
  @Override
  public TokenSet getCommentTokens() {
    return TokenSet.create(DockerTokenTypeSets.SINGLE_LINE_COMMENT);
  }

  @NotNull
  @Override
  public TokenSet getStringLiteralElements() {
    return TokenSet.create(DockerTokenTypes.STRING_LITERAL);
  }

  @NotNull
  @Override
  public PsiElement createElement(ASTNode node) {
    // ONBUILD is the one instruction whose PSI class the tree holds.
    return node.getElementType() == DockerTokenTypes.ONBUILD_COMMAND ? new DockerFileOnbuildCommandImpl(node)
                                                                   : new DockerPsiCompositeElementImpl(node);
  }

  @NotNull
  @Override
  public PsiFile createFile(@NotNull FileViewProvider viewProvider) {
    return new DockerPsiFile(viewProvider);
  }
}
