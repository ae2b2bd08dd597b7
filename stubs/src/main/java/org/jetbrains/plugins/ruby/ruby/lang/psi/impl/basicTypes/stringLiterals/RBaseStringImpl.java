// Stand-in for the host: the Ruby engine's PSI of a string literal.
package org.jetbrains.plugins.ruby.ruby.lang.psi.impl.basicTypes.stringLiterals;

import com.intellij.lang.ASTNode;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.ruby.lang.psi.basicTypes.stringLiterals.RBaseString;
import org.jetbrains.plugins.ruby.ruby.lang.psi.impl.RPsiElementBaseImpl;

public abstract class RBaseStringImpl extends RPsiElementBaseImpl implements RBaseString {
  public RBaseStringImpl(@NotNull ASTNode node) {
    super(node);
  }

  /** The text between the quotes. */
  public @NotNull String getContent() {
    String text = String.valueOf(getText());
    return text.length() >= 2 ? text.substring(1, text.length() - 1) : text;
  }

  public void setName(@NotNull String newName) {
  }
}
