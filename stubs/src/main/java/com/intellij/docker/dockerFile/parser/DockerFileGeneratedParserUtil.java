// Stand-in for the host: the Dockerfile parser's helper rules.
package com.intellij.docker.dockerFile.parser;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.parser.GeneratedParserUtilBase;

public class DockerFileGeneratedParserUtil extends GeneratedParserUtilBase {

  /** Whether no skipped whitespace stands before the current token (no whitespace is tracked here). */
  public static boolean notSkippedSpace(PsiBuilder builder, int level) {
    return true;
  }
}
