/*
 * Makes RBS files reuse the indentation options configured for Ruby. When the file's type is a
 * language file type whose language is RbsLanguage, the Ruby indent options from the given
 * settings are returned.
 */
package com.intellij.lang.ruby.rbs.formatter;

import com.intellij.lang.ruby.rbs.RbsLanguage;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.codeStyle.FileIndentOptionsProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.lang.RubyLanguage;

public class RbsFileIndentOptionProvider extends FileIndentOptionsProvider {
  public CommonCodeStyleSettings.@Nullable IndentOptions getIndentOptions(@NotNull final Project project, @NotNull final CodeStyleSettings settings,
                                                      @NotNull final VirtualFile file) {
    final FileType fileType = file.getFileType();
    // File types that are not language file types fail the instanceof check and fall through.
    if ((fileType instanceof LanguageFileType) && ((LanguageFileType) fileType).getLanguage() instanceof RbsLanguage) {
      return settings.getLanguageIndentOptions(RubyLanguage.INSTANCE);
    }
    // Null means this provider supplies no options for the file.
    return null;
  }
}
