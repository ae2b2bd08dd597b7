// Stand-in for the host: moves files and folders into a folder (this host finds no usages and moves nothing).
package com.intellij.refactoring.move.moveFilesOrDirectories;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.BaseRefactoringProcessor;
import com.intellij.refactoring.move.MoveCallback;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewDescriptor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Unlike the IntelliJ Platform processor, this stub ignores the target folder and both callbacks,
 * finds no usages and moves nothing when run.
 */
public class MoveFilesOrDirectoriesProcessor extends BaseRefactoringProcessor {
  private final PsiElement[] myElementsToMove;

  public MoveFilesOrDirectoriesProcessor(@NotNull Project project, PsiElement @NotNull [] elements, @NotNull PsiDirectory newParent,
                                         boolean searchInComments, boolean searchInNonJavaFiles, @Nullable MoveCallback moveCallback,
                                         @Nullable Runnable prepareSuccessfulCallback) {
    super(project, prepareSuccessfulCallback);
    myElementsToMove = elements;
  }

  @Override
  protected @NotNull UsageViewDescriptor createUsageViewDescriptor(UsageInfo @NotNull [] usages) {
    return new UsageViewDescriptor() {
      @Override
      public PsiElement @NotNull [] getElements() {
        return myElementsToMove;
      }
    };
  }

  @Override
  protected UsageInfo @NotNull [] findUsages() {
    return UsageInfo.EMPTY_ARRAY;
  }

  @Override
  protected void performRefactoring(UsageInfo @NotNull [] usages) {
  }

  @Override
  protected String getCommandName() {
    return "Move";
  }
}
