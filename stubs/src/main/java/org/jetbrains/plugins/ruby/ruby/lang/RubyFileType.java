// Stand-in for the host: the file type of Ruby source files.
package org.jetbrains.plugins.ruby.ruby.lang;

import com.intellij.openapi.fileTypes.LanguageFileType;
import org.jetbrains.annotations.NotNull;

public final class RubyFileType extends LanguageFileType {
  public static final RubyFileType RUBY = new RubyFileType();

  private RubyFileType() {
    super(RubyLanguage.INSTANCE);
  }

  @Override
  public @NotNull String getName() {
    return "Ruby";
  }
}
