// Stand-in for the host: a lexer.
package com.intellij.lexer;

public abstract class Lexer {
}
