// Stand-in for the host: the view of a template file, holding a tree for the template language and one for the data around it.
package com.intellij.psi.templateLanguages;

import com.intellij.lang.Language;
import com.intellij.psi.FileViewProvider;
import org.jetbrains.annotations.NotNull;

public interface TemplateLanguageFileViewProvider extends FileViewProvider {
  /** The language of the text around the template's own constructs (such as HTML). */
  @NotNull Language getTemplateDataLanguage();
}
