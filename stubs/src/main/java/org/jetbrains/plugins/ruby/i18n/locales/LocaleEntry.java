// Stand-in for the host: the Ruby plug-in's one locale file of a Rails app.
package org.jetbrains.plugins.ruby.i18n.locales;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.usageView.UsageInfo;

public abstract class LocaleEntry {
  private final PsiFile myFile;
  private final String myLocalesRootPath;

  protected LocaleEntry(PsiFile file, String localesRootPath) {
    myFile = file;
    myLocalesRootPath = localesRootPath;
  }

  public abstract PsiElement getRecord(String key);

  public abstract UsageInfo createUsageInfo(PsiElement value);

  public String getLocaleEntryPresentableName() {
    return myFile.getName();
  }
}
