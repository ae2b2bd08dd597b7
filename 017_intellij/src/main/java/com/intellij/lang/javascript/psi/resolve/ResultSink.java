/*
 * Collects the elements found while resolving a name, recording for each one the nesting level
 * that was current when it was added. The dialect of the place being resolved is read once in the
 * constructor and answers the isActionScript, isTypeScript and isES6 queries. The overridable
 * hooks (accepts, startingParent, addCandidateResult, startGlobalDeclarations and the top-level
 * checks) default to accepting everything or doing nothing, so subclasses change only what they
 * need.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.util.SmartList;

import gnu.trove.TIntArrayList;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class ResultSink {
  protected int myCurrentNestingLevel = 0;

  /**
   * Runs parallel to myResults: entry i is the nesting level that was current when result i was
   * added, so both lists must grow together.
   */
  private final TIntArrayList myNestingLevels = new TIntArrayList();
  @Nullable private final DialectOptionHolder myHolder;
  @Nullable public final PsiElement place;
  @Nullable protected List<PsiElement> myResults;

  public ResultSink(@Nullable PsiElement _place) {
    place = _place;
    // With a null place there is no dialect, and every dialect query returns false.
    myHolder = _place != null ? DialectDetector.dialectOfElement(_place) : null;
  }

  public boolean isActionScript() {
    return myHolder != null && myHolder.isECMA4;
  }

  public boolean isTypeScript() {
    return myHolder != null && myHolder.isTypeScript;
  }

  public boolean isES6() {
    return myHolder != null && myHolder.isECMA6;
  }

  public abstract String getName();

  @Nullable
  public PsiElement getResult() {
    // Returns the most recently added result: after adding a and then b, this gives b.
    return myResults != null ? myResults.get(myResults.size() - 1) : null;
  }

  @Nullable
  public List<PsiElement> getResults() {
    return myResults;
  }

  public int getResultCount() {
    return myResults != null ? myResults.size() : 0;
  }

  public boolean addResult(@Nullable PsiElement element, @Nullable ResolveState state, @Nullable PsiElement placeTopParent) {
    if (myResults == null) {
      myResults = new SmartList<PsiElement>();
    }

    myResults.add(element);
    // Keeps the level list aligned with myResults; this base version accepts every element, null
    // included, and always returns true.
    myNestingLevels.add(myCurrentNestingLevel);

    return true;
  }

  protected int getNestingLevelForResultElement(PsiElement namedElement, int indexInResults) {
    int nestingLevel = myNestingLevels.get(indexInResults);

    if (namedElement instanceof ImplicitJSVariableImpl && "arguments".equals(((ImplicitJSVariableImpl)namedElement).getName())) {
      // "arguments" from AS should have smaller nesting level than all globals
      nestingLevel = -1;
    }
    if (namedElement instanceof JSProperty) {
      // props from filters from AS should have greater nesting level than all globals
      int max = 0;
      for (int j = 0; j < myNestingLevels.size(); j++)  {
        // max starts at 0, so a property never gets a negative level; with recorded levels [2, 5,
        // 1] it gets 5.
        max = Math.max(max, myNestingLevels.getQuick(j));
      }
      nestingLevel = max;
    }
    return nestingLevel;
  }

  public boolean accepts(PsiElement element) {
    return true;
  }

  public void startingParent(final PsiElement parent, final ResolveProcessor resolveProcessor) {

  }

  public void addCandidateResult(PsiElement element, boolean isCompleteMatch, @Nullable String problemKey) {
  }

  public boolean skipTopLevelItems() {
    return false;
  }

  public boolean needTopLevelClassName(String name) {
    return true;
  }

  public int getNestingLevel() {
    return myCurrentNestingLevel;
  }

  public void setNestingLevel(final int nestingLevel) {
    myCurrentNestingLevel = nestingLevel;
  }

  public void startGlobalDeclarations() {
  }
}
