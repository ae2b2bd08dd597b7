/*
 * Tests the updater used when the primary declaration of an RBS file is renamed. It is built from
 * two functions, one mapping the new name to the text written into the usage and one mapping it to
 * the file's new base name. For a usage in a PSI file it returns an edit of the usage's range and,
 * when the file has a virtual file, a rename of that file; e.g. user_account.rbs becomes
 * customer.rbs for the new name Customer.
 */
package com.intellij.lang.ruby.rbs.model.psi;

import com.intellij.find.usages.api.PsiUsage;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.refactoring.rename.api.FileOperation;
import com.intellij.refactoring.rename.api.ModifiableRenameUsage;
import com.intellij.refactoring.rename.api.PsiModifiableRenameUsage;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.util.text.StringOperation;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.model.usages.PsiUsageFactory;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Renaming the primary declaration of an RBS file rewrites the name and renames the file after it. */
class RbsPrimaryDeclarationFileUpdaterTest {
  /**
   * Wraps a PSI usage that only knows its file and range into a renamable usage the updater can
   * edit.
   */
  private static PsiModifiableRenameUsage usageIn(PsiFile file, TextRange range) {
    return PsiUsageFactory.renamableUsage(new PsiUsage() {
      @Override
      public @NotNull PsiFile getFile() {
        return file;
      }

      @Override
      public @NotNull TextRange getRange() {
        return range;
      }
    });
  }

  @Test
  void rewritesTheNameAndRenamesTheRbsFile() {
    VirtualFile virtualFile = new LightVirtualFile("user_account.rbs");
    PsiFile file = new PsiFile() {
      @Override
      public @Nullable VirtualFile getVirtualFile() {
        return virtualFile;
      }
    };
    // The first function gives the replacement text (Customer becomes ::Customer), the second the
    // new file base name (Customer becomes customer).
    RbsPrimaryDeclarationFileUpdater updater = new RbsPrimaryDeclarationFileUpdater(name -> "::" + name, name -> name.toLowerCase());

    // Copied into a list so the operations can be read by index: the edit first, the file rename
    // second.
    List<FileOperation> operations = List.copyOf(updater.prepareFileUpdate(usageIn(file, new TextRange(6, 17)), "Customer"));

    assertEquals(2, operations.size());
    FileOperation.ModifyFile modify = assertInstanceOf(FileOperation.ModifyFile.class, operations.get(0));
    assertSame(file, modify.file());
    StringOperation replacement = modify.modifications().get(0);
    // The replacement covers exactly the usage's range, 6 to 17.
    assertEquals(new TextRange(6, 17), replacement.getRange());
    assertEquals("::Customer", replacement.getReplacement().toString());
    // RenameFile is compared by value: the same virtual file and the name customer.rbs.
    assertEquals(new FileOperation.RenameFile(virtualFile, "customer.rbs"), operations.get(1));
  }

  @Test
  void fileWithoutVirtualFileIsOnlyEdited() {
    // Overrides nothing, so it supplies no virtual file of its own.
    PsiFile file = new PsiFile() {
    };
    RbsPrimaryDeclarationFileUpdater updater = new RbsPrimaryDeclarationFileUpdater(name -> name, name -> name);
    // Only the edit comes back; with no virtual file there is nothing to rename.
    assertEquals(1, updater.prepareFileUpdate(usageIn(file, new TextRange(0, 3)), "Foo").size());

    // A rename usage not tied to any PSI file.
    ModifiableRenameUsage notInPsi = new ModifiableRenameUsage() {
    };
    // Such a usage yields no operations, not even an edit.
    assertTrue(updater.prepareFileUpdate(notInPsi, "Foo").isEmpty());
  }
}
