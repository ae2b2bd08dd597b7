/*
 * Does the push-in work of a modal progress task in steps, where each iteration moves the next
 * collected inter-type usage into its target class and remembers the aspect it came from. The
 * constructor keeps only InterTypeUsageInfo entries and drops conflict entries. Aspects are
 * deleted only after the last usage and only when deleteAspects is set, so stop skips both the
 * remaining usages and the deletion.
 */
package com.intellij.lang.aspectj.refactoring.pushIn;

import com.intellij.lang.aspectj.psi.PsiAspect;
import com.intellij.lang.aspectj.psi.PsiInterTypeDeclaration;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.SequentialModalProgressTask;
import com.intellij.util.SequentialTask;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Moves the inter-type members one per step into their target classes: the member is written into
 * the target without its target-type prefix ("Foo.bar()" becomes "bar()") and removed from the
 * aspect. After the last one, the aspects they came from are deleted when asked to.
 */
public class PushInProcessingTask implements SequentialTask {
  private final List<InterTypeUsageInfo> myUsages = new ArrayList<>();
  /**
   * A LinkedHashSet, so each aspect is deleted once, in the order its first member was pushed.
   */
  private final Set<PsiAspect> myAspects = new LinkedHashSet<>();
  private final boolean myDeleteAspects;
  /**
   * Index of the next usage to push; reaching the list size means the task is done.
   */
  private int myIndex;

  public PushInProcessingTask(@NotNull UsageInfo[] usages, @NotNull SequentialModalProgressTask progressTask, boolean deleteAspects) {
    for (UsageInfo usage : usages) {
      if (usage instanceof InterTypeUsageInfo) {
        myUsages.add((InterTypeUsageInfo)usage);
      }
    }
    myDeleteAspects = deleteAspects;
  }

  @Override
  public boolean isDone() {
    return myIndex >= myUsages.size();
  }

  @Override
  public boolean iteration() {
    if (!isDone()) {
      // The post-increment lets the check below see whether this push was the last one.
      pushIn(myUsages.get(myIndex++));
      if (isDone() && myDeleteAspects) {
        for (PsiAspect aspect : myAspects) {
          aspect.delete();
        }
      }
    }
    return isDone();
  }

  @Override
  public void stop() {
    // Marks every remaining usage as processed, so iteration does nothing further and no aspect is
    // deleted.
    myIndex = myUsages.size();
  }

  private void pushIn(@NotNull InterTypeUsageInfo usage) {
    final PsiInterTypeDeclaration source = usage.getSource();
    final PsiClass target = usage.getTarget();
    final PsiElementFactory factory = JavaPsiFacade.getElementFactory(target.getProject());
    final String text = getMemberText(source);
    // The text is parsed with the target as context, as a method when the source is one and
    // otherwise as a field.
    final PsiElement member = source instanceof PsiMethod ? factory.createMethodFromText(text, target) : factory.createFieldFromText(text, target);
    target.add(member);
    final PsiAspect aspect = PsiTreeUtil.getParentOfType(source, PsiAspect.class);
    if (aspect != null) {
      myAspects.add(aspect);
    }
    // Deleted only after its aspect is found, because getParentOfType walks up from the source
    // while it is still in the tree.
    source.delete();
  }

  /**
   * The declaration's text without its target-type reference and the dot after it.
   */
  @NotNull
  static String getMemberText(@NotNull PsiInterTypeDeclaration declaration) {
    final String text = declaration.getText();
    final TextRange range = declaration.getInterTypeReference().getTextRange();
    // Offsets of the type reference within the declaration's own text rather than the file.
    final int start = range.getStartOffset() - declaration.getTextRange().getStartOffset();
    int end = range.getEndOffset() - declaration.getTextRange().getStartOffset();
    while (end < text.length() && Character.isWhitespace(text.charAt(end))) end++;
    if (end < text.length() && text.charAt(end) == '.') end++;
    while (end < text.length() && Character.isWhitespace(text.charAt(end))) end++;
    // Example: in "int Foo . bar;" the reference spans 4 to 7, then the space, the dot and the
    // next space move end to 10, giving "int " + "bar;" = "int bar;".
    return text.substring(0, start) + text.substring(end);
  }
}
