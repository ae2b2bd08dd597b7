/*
 * Token groups of the Dockerfile lexer, built from the generated token types, plus the comment
 * token type, which is declared here.
 */
package com.intellij.docker.dockerFile.lexer;

import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

import static com.intellij.plugins.docker.dockerFile.lexer.DockerTokenTypes.*;

/**
 * Groups of Dockerfile tokens.
 */
public interface DockerTokenTypeSets {
  /**
   * Created with no language; the parser definition's comment set holds this very object, so
   * comments are recognised only as tokens of it.
   */
  IElementType SINGLE_LINE_COMMENT = new IElementType("SINGLE_LINE_COMMENT", null);

  /** The instruction keywords. */
  TokenSet COMMANDS = TokenSet.create(ADD, ARG, CMD, COPY, ENTRYPOINT, ENV, EXPOSE, FROM, HEALTHCHECK, LABEL, MAINTAINER, ONBUILD,
                                      RUN, SHELL, STOPSIGNAL, USER, VOLUME, WORKDIR);

  /**
   * A quoted string's pieces: its quote marks and the text parts between them.
   */
  TokenSet STRING_PARTS = TokenSet.create(QUOTE, STRING_PART);
}
