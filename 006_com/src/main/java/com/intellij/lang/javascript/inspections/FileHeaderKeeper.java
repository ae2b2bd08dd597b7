package com.intellij.lang.javascript.inspections;

import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps the header of a file (the comments it starts with, e.g. a licence) at the top while
 * imports are added: either it is cut before the edit and put back after it, or it is moved back
 * above whatever the edit inserted in front of it.
 */
public class FileHeaderKeeper {
  @Nullable private final PsiElement myScope;
  /** The header from its first comment to the white space after its last one. */
  @Nullable private PsiElement myFirst;
  @Nullable private PsiElement myLast;
  @Nullable private List<PsiElement> mySavedHeader;

  public FileHeaderKeeper(@Nullable PsiElement scope) {
    myScope = scope;
    PsiElement child = scope != null ? scope.getFirstChild() : null;
    while (child instanceof PsiWhiteSpace) child = child.getNextSibling();
    if (child instanceof PsiComment) {
      myFirst = child;
      PsiElement last = child;
      for (PsiElement next = child.getNextSibling(); next instanceof PsiComment || next instanceof PsiWhiteSpace; next = next.getNextSibling()) {
        last = next;
      }
      myLast = last;
    }
  }

  /** True when the header is still there and something has been put in front of it. */
  public boolean canMove() {
    if (myScope == null || myFirst == null || myLast == null || !myFirst.isValid() || !myLast.isValid()) return false;
    for (PsiElement prev = myFirst.getPrevSibling(); prev != null; prev = prev.getPrevSibling()) {
      if (!(prev instanceof PsiWhiteSpace)) return true;
    }
    return false;
  }

  /** Moves the header back to the top of the scope. */
  public void moveHeader() {
    if (!canMove()) return;
    myScope.addRangeBefore(myFirst, myLast, myScope.getFirstChild());
    myScope.deleteChildRange(myFirst, myLast);
  }

  /** Remembers the header and takes it out of the scope. */
  public void saveStateAndCutHeader() {
    if (myScope == null || myFirst == null || myLast == null) return;
    List<PsiElement> saved = new ArrayList<>();
    for (PsiElement element = myFirst; element != null; element = element.getNextSibling()) {
      saved.add(element.copy());
      if (element == myLast) break;
    }
    mySavedHeader = saved;
    myScope.deleteChildRange(myFirst, myLast);
  }

  /** Puts a header cut by {@link #saveStateAndCutHeader()} back at the top of the scope. */
  public void restoreHeaderForSavedState() {
    List<PsiElement> saved = mySavedHeader;
    if (myScope == null || saved == null || !myScope.isValid()) return;
    mySavedHeader = null;
    PsiElement anchor = myScope.getFirstChild();
    for (PsiElement element : saved) {
      myScope.addBefore(element, anchor);
    }
  }
}
