// Stand-in for the host: the Dockerfile parser's helper rules.
package com.intellij.docker.dockerFile.parser;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.parser.GeneratedParserUtilBase;
import com.intellij.psi.TokenType;

public class DockerFileGeneratedParserUtil extends GeneratedParserUtilBase {

  /** Whether no skipped whitespace stands right before the current token. */
  public static boolean notSkippedSpace(PsiBuilder builder, int level) {
    return builder.rawLookup(-1) != TokenType.WHITE_SPACE;
  }
}
