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

  protected BaseRefactoringProcessor(Project project, @org.jetbrains.annotations.Nullable Runnable prepareSuccessfulCallback) {
    this(project);
  }

  /** Headless, no one can confirm the conflicts: true (go on) only when there are none. */
  public static boolean processConflicts(@NotNull Project project,
                                         @NotNull com.intellij.util.containers.MultiMap<com.intellij.psi.PsiElement, String> conflicts) {
    return conflicts.isEmpty();
  }

  /** False stops the refactoring before it changes anything. */
  protected boolean preprocessUsages(@NotNull com.intellij.openapi.util.Ref<UsageInfo[]> refUsages) {
    return true;
  }

  /** Headless, no one can confirm the conflicts: the refactoring goes on only when there are none. */
  protected boolean showConflicts(@NotNull com.intellij.util.containers.MultiMap<com.intellij.psi.PsiElement, String> conflicts,
                                  UsageInfo @org.jetbrains.annotations.Nullable [] usages) {
    return conflicts.isEmpty();
  }

  protected @NotNull java.util.Collection<? extends com.intellij.psi.PsiElement> getElementsToWrite(@NotNull UsageViewDescriptor descriptor) {
    return java.util.Arrays.asList(descriptor.getElements());
  }

  protected abstract @NotNull UsageViewDescriptor createUsageViewDescriptor(UsageInfo @NotNull [] usages);

  protected abstract UsageInfo @NotNull [] findUsages();

  protected abstract void performRefactoring(UsageInfo @NotNull [] usages);

  protected abstract String getCommandName();

  public void run() {
    com.intellij.openapi.util.Ref<UsageInfo[]> refUsages = new com.intellij.openapi.util.Ref<>(findUsages());
    if (!preprocessUsages(refUsages)) return;
    performRefactoring(refUsages.get());
  }

  /** Thrown in tests instead of showing the conflicts of a refactoring. */
  public static class ConflictsInTestsException extends RuntimeException {
    private final java.util.Collection<String> myMessages;

    public ConflictsInTestsException(@NotNull java.util.Collection<String> messages) {
      super(String.join("\n", messages));
      myMessages = messages;
    }

    public @NotNull java.util.Collection<String> getMessages() {
      return myMessages;
    }
  }
}
