// Stand-in for the host: the PSI views (Haml and Ruby) of a Haml file; the Ruby view is the program's.
package org.jetbrains.plugins.haml.psi;

import com.intellij.lang.Language;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.haml.ruby.parser.HAMLRubyParserDefinition;
import org.jetbrains.plugins.ruby.ruby.lang.RubyLanguage;

public class HAMLFileViewProvider implements FileViewProvider {
  private PsiFile myRubyFile;

  /** The Ruby view comes from the program's parser definition of Ruby in Haml; the Haml view is not here. */
  @Override
  public synchronized @Nullable PsiFile getPsi(@NotNull Language language) {
    if (language != RubyLanguage.INSTANCE) return null;
    if (myRubyFile == null) myRubyFile = new HAMLRubyParserDefinition().createFile(this);
    return myRubyFile;
  }
}
