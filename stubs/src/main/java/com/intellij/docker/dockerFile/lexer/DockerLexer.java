// Stand-in for the host: the Dockerfile lexer (its generated scanner is not here).
package com.intellij.docker.dockerFile.lexer;

import com.intellij.lexer.Lexer;

public class DockerLexer extends Lexer {
}
