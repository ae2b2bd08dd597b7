/*
 * Applies a rename to a primary RBS declaration. It replaces the usage's text range with the
 * mapped new name and renames the file holding it to the mapped file name plus ".rbs". Two
 * separate mappers let the text written in the file and the file's base name differ.
 */
package com.intellij.lang.ruby.rbs.model.psi;

import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.refactoring.rename.api.FileOperation;
import com.intellij.refactoring.rename.api.ModifiableRenameUsage;
import com.intellij.refactoring.rename.api.PsiRenameUsage;
import com.intellij.util.text.StringOperation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

public final class RbsPrimaryDeclarationFileUpdater implements ModifiableRenameUsage.FileUpdater {
  /**
   * Turns the new name into the text that replaces the usage range.
   */
  private final @NotNull Function<@NlsSafe String, @NlsSafe String> myUsageMapper;
  /**
   * Turns the new name into the file's base name; ".rbs" is appended later.
   */
  private final @NotNull Function<@NlsSafe String, @NlsSafe String> myFileNameMapper;

  public RbsPrimaryDeclarationFileUpdater(@NotNull Function<@NlsSafe String, @NlsSafe String> usageMapper,
                                          @NotNull Function<@NlsSafe String, @NlsSafe String> fileNameMapper) {
    myUsageMapper = usageMapper;
    myFileNameMapper = fileNameMapper;
  }

  @Override
  public @NotNull Collection<FileOperation> prepareFileUpdate(@NotNull ModifiableRenameUsage usage, @NotNull String newName) {
    // Only PSI usages expose a file and range; any other usage yields no operations.
    if (usage instanceof PsiRenameUsage psiRenameUsage) {
      List<FileOperation> operations = new ArrayList<>();
      operations.add(FileOperation
                       .modifyFile(psiRenameUsage.getFile(),
                                   List.of(StringOperation.replace(psiRenameUsage.getRange(), myUsageMapper.apply(newName)))));
      VirtualFile file = PsiUtilCore.getVirtualFile(psiRenameUsage.getFile());
      // Without a virtual file only the text edit is returned and the file keeps its name.
      if (file != null) {
        // With an identity mapper, new name "Foo" renames the file to "Foo.rbs".
        operations.add(FileOperation.renameFile(file, "%s.%s".formatted(myFileNameMapper.apply(newName), "rbs")));
      }
      // The text edit always comes first, and the optional file rename comes second.
      return Collections.unmodifiableList(operations);
    }
    return Collections.emptyList();
  }
}
