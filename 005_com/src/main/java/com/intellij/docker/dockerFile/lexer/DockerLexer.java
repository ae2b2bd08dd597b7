package com.intellij.docker.dockerFile.lexer;

import com.intellij.lexer.FlexAdapter;

/**
 * The Dockerfile lexer: the scanner that JFlex makes from _DockerLexer.flex.
 */
public class DockerLexer extends FlexAdapter {
  public DockerLexer() {
    super(new _DockerLexer((java.io.Reader)null));
  }
}
