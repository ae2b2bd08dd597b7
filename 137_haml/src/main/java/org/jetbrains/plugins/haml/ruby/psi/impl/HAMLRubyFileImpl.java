/*
 * A Ruby PSI file for Ruby code embedded in HAML, built on the Ruby file base with its own root
 * element type. It exposes its view provider as a HAML one and reaches the Ruby-language tree
 * through the original file's view provider.
 */
package org.jetbrains.plugins.haml.ruby.psi.impl;

import com.intellij.psi.FileViewProvider;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.haml.psi.HAMLFileViewProvider;
import org.jetbrains.plugins.haml.ruby.HAMLRubyElementTypes;
import org.jetbrains.plugins.haml.ruby.psi.HAMLRubyFile;
import org.jetbrains.plugins.ruby.rdoc.DocumentationSymbol;
import org.jetbrains.plugins.ruby.ruby.lang.RubyLanguage;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RFile;
import org.jetbrains.plugins.ruby.ruby.lang.psi.impl.RPsiFileBase;

public class HAMLRubyFileImpl extends RPsiFileBase implements HAMLRubyFile {

  public HAMLRubyFileImpl(final FileViewProvider viewProvider) {
    super(HAMLRubyElementTypes.RUBY_DECLARATIONS_IN_HAML_ROOT, HAMLRubyElementTypes.RUBY_DECLARATIONS_IN_HAML_ROOT, viewProvider);
  }

  @NotNull
  public HAMLFileViewProvider getViewProvider() {
    // This cast means the file must be created with a HAML view provider, or the call fails.
    return (HAMLFileViewProvider) super.getViewProvider();
  }

  @Override
  public String toString() {
  	return "HAMLRubyFile:" + getName();
  }

  public String getPresentableLocation() {
    return null;
  }
  public boolean checkHashes (){return false;}

  protected RFile getRFile() {
    // Going through the original file means a copy still resolves to the Ruby tree of its source
    // file.
    return (RFile) getOriginalFile().getViewProvider().getPsi(RubyLanguage.INSTANCE);
  }

  @NotNull
  public Set<DocumentationSymbol> getDocumentationSymbols() {
    // No documentation symbols are reported for embedded Ruby.
    return Collections.emptySet();
  }
}
