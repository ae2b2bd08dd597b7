/*
 * Tests two RBS formatting extensions, each found through its extension point. The code style
 * provider turns on a space after the line comment marker by default. The file indent options
 * provider returns the Ruby language's indent options for a file whose type belongs to the RBS
 * language and null for other files. Files are anonymous VirtualFiles built from a name and an
 * optional language.
 */
package com.intellij.lang.ruby.rbs.lang.formatter;

import com.intellij.lang.Language;
import com.intellij.lang.ruby.rbs.RbsLanguage;
import com.intellij.lang.ruby.rbs.formatter.RbsFileIndentOptionProvider;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.codeStyle.FileIndentOptionsProvider;
import com.intellij.psi.codeStyle.LanguageCodeStyleSettingsProvider;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.ruby.lang.RubyLanguage;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class RbsCodeStyleSettingsProviderTest {
  private static VirtualFile file(String name, Language language) {
    // A null language gives a file with no file type, like a README; otherwise an anonymous
    // LanguageFileType named after the language ID.
    FileType type = language == null ? null : new LanguageFileType(language) {
      @Override
      public @NotNull String getName() {
        return language.getID();
      }
    };
    return new VirtualFile() {
      @Override
      public @NotNull String getName() {
        return name;
      }

      @Override
      public @NotNull String getPath() {
        // All these files share one directory; only the name and type differ.
        return "/project/sig/" + name;
      }

      @Override
      public FileType getFileType() {
        return type;
      }
    };
  }

  @Test
  void rbsCommentsGetASpaceAfterTheMarker() {
    RbsCodeStyleSettingsProvider provider =
      LanguageCodeStyleSettingsProvider.EP_NAME.findExtensionOrFail(RbsCodeStyleSettingsProvider.class);
    assertSame(RbsLanguage.getInstance(), provider.getLanguage());
    CommonCodeStyleSettings settings = new CommonCodeStyleSettings(RbsLanguage.getInstance());
    // customizeDefaults writes into the passed settings; the asserts read the flags it left on
    // these fresh settings.
    provider.customizeDefaults(settings, new CommonCodeStyleSettings.IndentOptions());
    assertTrue(settings.LINE_COMMENT_ADD_SPACE);
    assertTrue(settings.LINE_COMMENT_ADD_SPACE_ON_REFORMAT);
  }

  @Test
  void rbsFilesUseTheRubyIndentOptionsOthersNone() {
    FileIndentOptionsProvider provider = FileIndentOptionsProvider.EP_NAME.findExtensionOrFail(RbsFileIndentOptionProvider.class);
    Project project = ProjectManager.getInstance().getDefaultProject();
    CodeStyleSettings settings = new CodeStyleSettings();
    // assertSame: the provider returns the very IndentOptions object the settings hold for Ruby,
    // not a copy.
    assertSame(settings.getLanguageIndentOptions(RubyLanguage.INSTANCE),
               provider.getIndentOptions(project, settings, file("user.rbs", RbsLanguage.getInstance())));
    // A Ruby file and a file with no type both get null.
    assertNull(provider.getIndentOptions(project, settings, file("user.rb", RubyLanguage.INSTANCE)));
    assertNull(provider.getIndentOptions(project, settings, file("README", null)));
  }
}
