// Stand-in for the host: the base of refactorings: find usages, then change the code (run at once here, without a preview).
package com.intellij.refactoring;

import com.intellij.openapi.project.Project;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewDescriptor;
import org.jetbrains.annotations.NotNull;

public abstract class BaseRefactoringProcessor {
  protected final Project myProject;

  protected BaseRefactoringProcessor(Project project) {
    myProject = project;
  }

  protected abstract @NotNull UsageViewDescriptor createUsageViewDescriptor(UsageInfo @NotNull [] usages);

  protected abstract UsageInfo @NotNull [] findUsages();

  protected abstract void performRefactoring(UsageInfo @NotNull [] usages);

  protected abstract String getCommandName();

  public void run() {
    performRefactoring(findUsages());
  }
}
