// Stand-in for the host: helpers on search scopes.
package com.intellij.psi.search;

import com.intellij.lang.LanguageMatcher;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public final class PsiSearchScopeUtil {
  private PsiSearchScopeUtil() {
  }

  /** The files of the scope whose file type's language the matcher accepts. */
  public static @NotNull SearchScope restrictScopeToFileLanguage(@NotNull Project project, @NotNull SearchScope scope,
                                                                 @NotNull LanguageMatcher matcher) {
    return scope.intersectWith(new SearchScope() {
      @Override
      public boolean contains(@NotNull VirtualFile file) {
        return file.getFileType() instanceof LanguageFileType type && matcher.matchesLanguage(type.getLanguage());
      }
    });
  }
}
