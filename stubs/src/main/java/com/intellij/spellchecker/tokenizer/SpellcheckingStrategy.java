// Stand-in for the host: picks the tokenizer the spellchecker uses for an element.
package com.intellij.spellchecker.tokenizer;

public class SpellcheckingStrategy {
  /** Yields no words, so nothing is checked. */
  public static final Tokenizer EMPTY_TOKENIZER = new Tokenizer() {
  };
}
