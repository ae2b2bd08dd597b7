// Stand-in for the host: ready-made file updaters for rename usages.
package com.intellij.refactoring.rename.api;

import com.intellij.util.text.StringOperation;
import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public final class RenameUsageFileUpdaters {
  private RenameUsageFileUpdaters() {
  }

  public static @NotNull ModifiableRenameUsage.FileUpdater fileRangeUpdater(@NotNull Function<? super String, String> usageTextByName) {
    return (usage, newName) -> usage instanceof PsiRenameUsage psiUsage
                               ? List.of(FileOperation.modifyFile(psiUsage.getFile(), List.of(
                                   StringOperation.replace(psiUsage.getRange(), usageTextByName.apply(newName)))))
                               : Collections.emptyList();
  }
}
