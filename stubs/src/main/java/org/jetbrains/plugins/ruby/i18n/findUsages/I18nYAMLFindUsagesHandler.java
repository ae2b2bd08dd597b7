// Stand-in for the host: the Ruby plug-in's find-usages handler of a translation key.
package org.jetbrains.plugins.ruby.i18n.findUsages;

import com.intellij.find.findUsages.FindUsagesHandler;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public class I18nYAMLFindUsagesHandler extends FindUsagesHandler {
  public I18nYAMLFindUsagesHandler(@NotNull PsiElement element) {
    super(element);
  }
}
