/*
 * Collects what a resolve walk finds for one name and lets a near match stand in when nothing
 * exact turns up. Each accepted element may be paired with the import that brought it in and with
 * a problem key, in two lists kept index-aligned with the base sink's results. For ActionScript,
 * adding a packaged class, function, variable or namespace starts a nested walk that looks for its
 * import. Getter and setter pairs hit by a read-write access are gathered together before the walk
 * stops.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.codeInsight.highlighting.ReadWriteAccessDetector;
import com.intellij.lang.javascript.findUsages.JSReadWriteAccessDetector;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSImportStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSNamespaceDeclaration;
import com.intellij.lang.javascript.psi.ecmal4.JSPackageStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.validation.UnusedImportsUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.ResolveState;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.SmartList;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ResolveResultSink extends ResultSink {
  private final String myName;
  /**
   * Fallback element given back by getResult, getResults and getResultCount only while no real
   * result exists; each new candidate replaces the old one.
   */
  private PsiElement myCandidateResult;
  private String myCandidateResultProblem;
  /**
   * Import used per result, parallel to the base results; created on the first non-null import and
   * padded with nulls for earlier results.
   */
  private List<JSImportStatement> myImportsUsed;
  /**
   * Problem key per result, parallel to the base results; a null entry means no problem.
   */
  private List<String> myResolveStatus;

  public ResolveResultSink(final PsiElement place, @NotNull final String name) {
    super(place);
    myName = name;
  }

  public ResolveResultSink(final PsiElement place, @NotNull final String name, boolean unusedFlag) {
    this(place, name);
  }

  public String getName() {
    return myName;
  }

  public PsiElement getResult() {
    final PsiElement result = super.getResult();
    if (result == null && myCandidateResult != null) {
      // Assumes a base sink with no last result also has no result list, so the candidate is the
      // only answer.
      assert super.getResults() == null;
      return myCandidateResult;
    }
    return result;
  }

  public List<PsiElement> getResults() {
    List<PsiElement> results = super.getResults();
    if (results == null && super.getResult() == null && myCandidateResult != null) {
      results = new SmartList<>();
      results.add(myCandidateResult);
      // Replaces any status list so index 0 holds the candidate's problem, which
      // getResultsAsResolveResults then reads.
      myResolveStatus = new SmartList<>();
      myResolveStatus.add(myCandidateResultProblem);
    }
    return results;
  }

  @Override
  public boolean accepts(final PsiElement element) {
    if (element instanceof PsiNamedElement) {
      // Named elements must match the searched name exactly; unnamed ones go on to the base
      // checks.
      if (!myName.equals(ResolveProcessor.getName(element))) return false;
    }
    return super.accepts(element);
  }

  @Override
  public boolean addResult(final PsiElement element, final ResolveState state, PsiElement placeTopParent) {
    JSImportStatement s = state != null ? state.get(ResolveProcessor.IMPORT_KEY):null;
    final List<PsiElement> results = super.getResults();
    int previousResultsSize = results != null ? results.size():0;
    s = checkQualifiedNameHasNecessaryImport( element, s, previousResultsSize, placeTopParent);
    // Keeps the status list aligned when the import check added no entry for this result.
    if (myResolveStatus != null && myResolveStatus.size() == previousResultsSize) {
      myResolveStatus.add(null);
    }

    if (s != null || myImportsUsed != null) {
      if (myImportsUsed == null) {
        myImportsUsed = new SmartList<>();

        // E.g. two earlier results without imports and a third with import s give [null, null, s].
        for(int i = 0; i < previousResultsSize; ++i) {
          myImportsUsed.add(null);
        }
      }
      myImportsUsed.add(s);
    }

    boolean stopProcessing = true;
    PsiElement elementForPropertyProcessing = element;
    if (element instanceof JSProperty) {
      // An object property is checked through its value, so a property holding an accessor is
      // treated like the accessor.
      elementForPropertyProcessing = ((JSProperty)element).getValue();
    }

    if (place!=null && elementForPropertyProcessing instanceof JSFunction) {
      final JSFunction fun = (JSFunction)elementForPropertyProcessing;
      if (fun.isGetProperty() || fun.isSetProperty()) {
        final ReadWriteAccessDetector.Access expressionAccess = JSReadWriteAccessDetector.ourInstance.getExpressionAccess(place);

        // For a read-write access such as x += 1, both getter and setter are wanted: the first
        // accessor is added and the walk goes on; a second of the same kind is skipped while the
        // walk goes on; one of the other kind is added and stops the walk; any accessor after two
        // results is skipped.
        if (expressionAccess == ReadWriteAccessDetector.Access.ReadWrite) {
          if (previousResultsSize == 0) {
            stopProcessing = false;
          }
          if (previousResultsSize == 1) {
            final PsiElement psiElement = results.get(0);
            if (psiElement instanceof JSFunction) {
              final JSFunction prevFun = (JSFunction)psiElement;
              if (prevFun.isGetProperty() && fun.isGetProperty()) {
                return true;
              }
              if (prevFun.isSetProperty() && fun.isSetProperty()) {
                return true;
              }
            }
          }
          if (previousResultsSize == 2) {
            return true;
          }
        }
      }
    }
    super.addResult(element, state, placeTopParent);

    // Returning false stops the walk; outside the accessor case each added element ends it.
    return !stopProcessing;
  }

  private JSImportStatement checkQualifiedNameHasNecessaryImport(PsiElement element,
                                                                 JSImportStatement s,
                                                                 int previousResultsSize, PsiElement placeTopParentOfPlace) {
    // Runs only when the state named no import and the file is ActionScript.
    if (s == null && isActionScript()) {
      if (element instanceof JSClass || element instanceof JSFunction || element instanceof JSVariable
          || element instanceof JSNamespaceDeclaration) {
        PsiElement refExpr = placeTopParentOfPlace;
        if (refExpr instanceof JSReferenceExpression && !(refExpr.getParent() instanceof JSImportStatement)) {
          // For new Foo() resolved to Foo's constructor, the class is checked instead, since it is
          // what gets imported.
          if (refExpr.getParent() instanceof JSNewExpression && element instanceof JSFunction &&
            ((JSFunction)element).isConstructor()) {
            element = element.getParent();
          }
          final PsiElement placeTopParent = refExpr;
          final String qName = element instanceof JSQualifiedNamedElement ? ((JSQualifiedNamedElement)element).getQualifiedName():null;

          // Only packaged names (with a dot) from another package than place's need an import,
          // e.g. a.b.Foo used from package c.
          if (qName != null &&
              qName.indexOf('.') != -1 &&
              !JSResolveUtil.getPackageName(element).equals(JSResolveUtil.getPackageNameFromPlace(place)) &&
              !UnusedImportsUtil.isSomeNodeThatShouldNotHaveImportsWhenQualified((JSReferenceExpression) placeTopParent,
                                                                                 element)
            ) {
            // Nested search that keeps only elements whose qualified name equals qName.
            SinkResolveProcessor processor = new SinkResolveProcessor(myName) {
              public boolean execute(@NotNull final PsiElement element, final ResolveState state) {
                if (element instanceof JSQualifiedNamedElement) {
                  if (!qName.equals(((JSQualifiedNamedElement)element).getQualifiedName())) return true;
                  return super.execute(element, state);
                }
                return true;
              }
            };

            // Marks the nested search as an import lookup, which also makes it collect all
            // variants.
            processor.putUserData(ResolveProcessor.ASKING_FOR_QUALIFIED_IMPORT, qName);

            PsiNamedElement importOwner = (PsiNamedElement)PsiTreeUtil.getParentOfType(
              placeTopParent,
              JSFunction.class,
              JSFile.class,
              JSPackageStatement.class,
              JSClass.class
            );
            if (importOwner != null) {
              // The walk starts from the first whitespace child of the nearest enclosing function,
              // file, package or class, or else its first child.
              PsiElement elt = PsiTreeUtil.getChildOfAnyType(importOwner, PsiWhiteSpace.class);
              if (elt == null) {
                elt = importOwner.getFirstChild();
              }
              JSResolveUtil.treeWalkUp(processor, importOwner, elt, place);
            }

            final boolean noImportNoResolve = processor.getResult() == null;
            // Nothing found means the name is not imported: the problem key is recorded for this
            // result, with earlier results padded by null.
            if ( noImportNoResolve ) {
              if ( myResolveStatus == null) {
                myResolveStatus = new ArrayList<>(3);
                for(int i = 0; i < previousResultsSize; ++i) {
                  myResolveStatus.add(null);
                }
              }
              myResolveStatus.add("javascript.qualified.name.is.not.imported.message");
            } else {
              ResolveResult[] resultsAsResolveResults = ((ResolveResultSink)processor.getResultSink()).getResultsAsResolveResults();
              // Otherwise the import comes from the first result of the nested search.
              if (resultsAsResolveResults.length!=0) s = ((JSResolveResult)resultsAsResolveResults[0]).getImportUsed();
            }
          }
        }
      }
    }
    return s;
  }

  public int getResultCount() {
    int resultCount = super.getResultCount();
    // A candidate counts as one result when no real result exists.
    if (resultCount == 0 && myCandidateResult != null) resultCount = 1;
    return resultCount;
  }

  public ResolveResult[] getResultsAsResolveResults() {
    List<PsiElement> processorResults = getResults();
    if (processorResults == null || processorResults.size() == 0 ) return ResolveResult.EMPTY_ARRAY;
    ResolveResult results[] = new ResolveResult[processorResults.size()];

    for(int i = 0; i < results.length; ++i) {
      final PsiElement element = processorResults.get(i);
      // Pairs each element with the import and problem at the same index, or null when that list
      // was never created.
      results[i] = new JSResolveResult(element, myImportsUsed != null ? myImportsUsed.get(i):null,
                                       myResolveStatus != null ? myResolveStatus.get(i):null);
    }
    return results;
  }

  @Override
  public void addCandidateResult(PsiElement element, boolean isCompleteMatch, String problemKey) {
    // The match-quality flag is not kept; a later candidate replaces an earlier one.
    addPossibleCandidateResult(element, problemKey);
  }

  public void addPossibleCandidateResult(final PsiElement element, final String problemKey) {
    myCandidateResult = element;
    myCandidateResultProblem = problemKey;
  }

  /** The last real result, the candidate left out. */
  public PsiElement getCompleteResult() {
    return super.getResult();
  }

  /** The real results (the candidate left out), as resolve results. */
  public List<ResolveResult> getCompleteResults() {
    // Empty when no real result exists; otherwise getResults returns the base list, so the
    // candidate is never included.
    return super.getResult() == null ? new ArrayList<>() : java.util.Arrays.asList(getResultsAsResolveResults());
  }

  public ResolveResult getCandidateResult() {
    // The candidate is wrapped with no import and with its problem key.
    return myCandidateResult == null ? null : new JSResolveResult(myCandidateResult, null, myCandidateResultProblem);
  }

  /** One resolve result as the overload choosers pass it around. */
  /** What an import or export specifier resolves to over its alias; null for another element. */
  public static ResolveResult @org.jetbrains.annotations.Nullable [] resolveImportExportSpecifiers(@org.jetbrains.annotations.Nullable PsiElement element) {
    return element instanceof com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier
           ? ((com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier)element).resolveOverAliases() : null;
  }

  /**
   * Wraps another resolve result and hands its element and validity through unchanged.
   */
  public static class JSResolveResultForSymbolProcessor implements ResolveResult {
    private final ResolveResult myResolveResult;

    public JSResolveResultForSymbolProcessor(ResolveResult resolveResult) {
      myResolveResult = resolveResult;
    }

    public @NotNull ResolveResult getResolveResult() {
      return myResolveResult;
    }

    /** The element of the wrapped result. */
    @Override
    public @org.jetbrains.annotations.Nullable PsiElement getElement() {
      return myResolveResult.getElement();
    }

    @Override
    public boolean isValidResult() {
      return myResolveResult.isValidResult();
    }
  }
}
