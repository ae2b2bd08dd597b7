// Stand-in for the Ruby plug-in: turns usages into rename usages.
package org.jetbrains.plugins.ruby.model.usages;

import com.intellij.find.usages.api.PsiUsage;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiFile;
import com.intellij.refactoring.rename.api.ModifiableRenameUsage;
import com.intellij.refactoring.rename.api.PsiModifiableRenameUsage;
import com.intellij.refactoring.rename.api.RenameUsageFileUpdaters;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.function.Function;

public final class PsiUsageFactory {
  private PsiUsageFactory() {
  }

  public static @NotNull PsiModifiableRenameUsage renamableUsage(@NotNull PsiUsage usage) {
    return renamableUsage(usage, RenameUsageFileUpdaters.fileRangeUpdater(Function.identity()));
  }

  public static @NotNull PsiModifiableRenameUsage renamableUsage(@NotNull PsiUsage usage,
                                                                 @Nullable ModifiableRenameUsage.FileUpdater fileUpdater) {
    return new PsiModifiableRenameUsage() {
      @Override
      public @NotNull PsiFile getFile() {
        return usage.getFile();
      }

      @Override
      public @NotNull TextRange getRange() {
        return usage.getRange();
      }
    };
  }
}
