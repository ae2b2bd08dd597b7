/*
 * Gives the platform what it needs to turn Dockerfile text into PSI: a fresh lexer and the
 * generated parser on each request, the root node type, the comment and string token sets, and the
 * PSI class of each syntax node. createElement looks a node's type up in a fixed table and falls
 * back to the plain composite wrapper. createFile makes the DockerPsiFile root.
 */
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
import com.intellij.plugins.docker.dockerFile.parser.DockerFileGeneratedParser;
import com.intellij.plugins.docker.dockerFile.parser.impl.*;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.TokenSet;

import java.util.Map;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

import static com.intellij.plugins.docker.dockerFile.lexer.DockerTokenTypes.*;

/**
 * Lexes and parses Dockerfiles with the grammar's parser.
 */
public class DockerParserDefinition implements ParserDefinition {
  /**
   * Root node type of every Dockerfile tree, bound to DockerLanguage; getFileNodeType returns this
   * one object.
   */
  public static final IFileElementType FILE = new IFileElementType("DOCKER_FILE", DockerLanguage.INSTANCE);

  /** The PSI class of each node type that has one; other nodes get the plain composite element. */
  private static final Map<IElementType, Function<ASTNode, PsiElement>> ELEMENTS = Map.ofEntries(
    Map.entry(ADD_OR_COPY_COMMAND, DockerFileAddOrCopyCommandImpl::new), Map.entry(ARG_COMMAND, DockerFileArgCommandImpl::new),
    Map.entry(CMD_COMMAND, DockerFileCmdCommandImpl::new), Map.entry(ENTRYPOINT_COMMAND, DockerFileEntrypointCommandImpl::new),
    Map.entry(ENV_COMMAND, DockerFileEnvCommandImpl::new), Map.entry(EXPOSE_COMMAND, DockerFileExposeCommandImpl::new),
    Map.entry(FROM_COMMAND, DockerFileFromCommandImpl::new), Map.entry(FROM_STAGE_DECLARATION, DockerFileFromStageDeclarationImpl::new),
    Map.entry(HEALTH_CHECK_COMMAND, DockerFileHealthCheckCommandImpl::new), Map.entry(LABEL_COMMAND, DockerFileLabelCommandImpl::new),
    Map.entry(MAINTAINER_COMMAND, DockerFileMaintainerCommandImpl::new), Map.entry(ONBUILD_COMMAND, DockerFileOnbuildCommandImpl::new),
    Map.entry(REGULAR_OPTION, DockerFileRegularOptionImpl::new), Map.entry(REGULAR_VALUE, DockerFileRegularValueImpl::new),
    Map.entry(RUN_COMMAND, DockerFileRunCommandImpl::new), Map.entry(SHELL_COMMAND, DockerFileShellCommandImpl::new),
    Map.entry(STOP_SIGNAL_COMMAND, DockerFileStopSignalCommandImpl::new), Map.entry(USER_COMMAND, DockerFileUserCommandImpl::new),
    Map.entry(VOLUME_COMMAND, DockerFileVolumeCommandImpl::new), Map.entry(WORKDIR_COMMAND, DockerFileWorkdirCommandImpl::new));

  @NotNull
  @Override
  public Lexer createLexer(Project project) {
    // A new lexer on each call, because a lexer keeps scanning state and must not be shared
    // between callers.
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
    // Token sets match on the element type object itself, so only tokens of
    // DockerTokenTypeSets.SINGLE_LINE_COMMENT count as comments.
    return TokenSet.create(DockerTokenTypeSets.SINGLE_LINE_COMMENT);
  }

  @NotNull
  @Override
  public TokenSet getStringLiteralElements() {
    // Tokens of type STRING_LITERAL are treated as string literals.
    return TokenSet.create(STRING_LITERAL);
  }

  @NotNull
  @Override
  public PsiElement createElement(ASTNode node) {
    // Example: a RUN_COMMAND node finds DockerFileRunCommandImpl::new and becomes that class,
    // while a node whose type has no entry in the table becomes a DockerPsiCompositeElementImpl.
    Function<ASTNode, PsiElement> element = ELEMENTS.get(node.getElementType());
    return element != null ? element.apply(node) : new DockerPsiCompositeElementImpl(node);
  }

  @NotNull
  @Override
  public PsiFile createFile(@NotNull FileViewProvider viewProvider) {
    return new DockerPsiFile(viewProvider);
  }
}
