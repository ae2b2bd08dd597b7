/*
 * Collects a usage for every inter-type declaration reachable from the elements it is run on.
 * Directories are walked file by file and then through their subdirectories, any other element
 * through its children, and each declaration found is sorted by its target class. getUsages
 * returns the list filled so far, so one visitor gathers across several accept calls.
 */
package com.intellij.lang.aspectj.refactoring.pushIn;

import com.intellij.lang.aspectj.AspectJBundle;
import com.intellij.lang.aspectj.psi.AjElementVisitor;
import com.intellij.lang.aspectj.psi.PsiInterTypeDeclaration;
import com.intellij.lang.aspectj.psi.util.AjPsiUtil;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Walks directories, files and aspects and collects their inter-type declarations: each one whose
 * target class can be written becomes an {@link InterTypeUsageInfo}, any other a
 * {@link ConflictUsageInfo}.
 */
public class PushInVisitor extends AjElementVisitor {
  private final List<com.intellij.usageView.UsageInfo> myUsages = new ArrayList<>();

  @Override
  public void visitElement(@NotNull PsiElement element) {
    // A declaration is not descended into, so declarations nested inside it are not collected
    // separately.
    if (element instanceof PsiInterTypeDeclaration) {
      visitInterTypeDeclaration((PsiInterTypeDeclaration)element);
    }
    else if (element instanceof PsiDirectory) {
      final PsiDirectory directory = (PsiDirectory)element;
      // Files are visited before subdirectories, and each subdirectory repeats this recursively.
      for (PsiFile file : directory.getFiles()) {
        file.accept(this);
      }
      for (PsiDirectory subdirectory : directory.getSubdirectories()) {
        subdirectory.accept(this);
      }
    }
    else {
      element.acceptChildren(this);
    }
  }

  private void visitInterTypeDeclaration(@NotNull PsiInterTypeDeclaration declaration) {
    final PsiClass target = AjPsiUtil.getContainingClass(declaration);
    // The target-type reference text names the class in both conflict messages.
    final String text = declaration.getInterTypeReference().getText();
    if (target == null) {
      myUsages.add(new ConflictUsageInfo(declaration, AspectJBundle.message("action.push.in.conflict.unresolved", text)));
    }
    else if (target.getContainingFile() == null || !target.isWritable()) {
      myUsages.add(new ConflictUsageInfo(declaration, AspectJBundle.message("action.push.in.conflict.not.in.project", text)));
    }
    else {
      myUsages.add(new InterTypeUsageInfo(declaration, target));
    }
  }

  @NotNull
  public List<com.intellij.usageView.UsageInfo> getUsages() {
    return myUsages;
  }
}
