// Stand-in for the host: the Ruby plug-in's point for the storage of Rails translations.
package org.jetbrains.plugins.ruby.i18n;

import com.intellij.find.findUsages.FindUsagesHandler;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.i18n.locales.LocaleEntry;

public abstract class I18nProvider {
  public static final ExtensionPointName<I18nProvider> EP_NAME = ExtensionPointName.create("org.jetbrains.plugins.ruby.i18nProvider");

  public abstract @NotNull LocaleEntry createLocaleEntry(@NotNull PsiFile psiFile, @NotNull String localesRootPath);

  public abstract boolean isTranslationElement(@NotNull PsiElement element);

  public abstract @Nullable String getTranslation(PsiElement element);

  public abstract @Nullable String getKeyText(PsiElement element);

  public abstract @Nullable PsiElement getKeyElement(PsiElement element);

  public abstract @Nullable String getFullKey(PsiElement element);

  public @Nullable FindUsagesHandler createFindUsagesHandler(@NotNull PsiElement element) {
    return null;
  }

  public boolean canBeTranslationReferenceTarget(@NotNull PsiElement element) {
    return false;
  }

  /** Whether the file is one of a Rails app's locale files: a file on disk under a config/locales folder. */
  public static boolean isLocaleFile(@Nullable PsiFile file) {
    com.intellij.openapi.vfs.VirtualFile folder = file == null || file.getVirtualFile() == null ? null : file.getVirtualFile().getParent();
    for (; folder != null && folder.getParent() != null; folder = folder.getParent()) {
      if (folder.getName().equals("locales") && folder.getParent().getName().equals("config")) return true;
    }
    return false;
  }
}
