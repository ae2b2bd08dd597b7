// Stand-in for the Ruby plug-in: a symbol declaration that a rename rewrites.
package org.jetbrains.plugins.ruby.model.psi;

import com.intellij.find.usages.api.PsiUsage;
import com.intellij.model.psi.PsiSymbolDeclaration;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiFile;
import com.intellij.refactoring.rename.api.RenameUsage;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.model.usages.PsiUsageFactory;

public interface RenamablePsiSymbolDeclaration extends PsiSymbolDeclaration {
  default @NotNull PsiUsage getUsage() {
    PsiFile file = getDeclaringElement().getContainingFile();
    TextRange range = getAbsoluteRange();
    return new PsiUsage() {
      @Override
      public @NotNull PsiFile getFile() {
        return file;
      }

      @Override
      public @NotNull TextRange getRange() {
        return range;
      }
    };
  }

  default @NotNull RenameUsage getRenameUsage() {
    return PsiUsageFactory.renamableUsage(getUsage());
  }
}
