package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.accessibility.ES6ImportAccessibilityChecker;
import com.intellij.lang.javascript.psi.resolve.accessibility.JSAccessibilityChecker;
import com.intellij.lang.javascript.psi.resolve.accessibility.TypeScriptConfigAccessibilityChecker;
import com.intellij.lang.javascript.psi.resolve.accessibility.TypeScriptModuleAccessibilityChecker;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * Decides, for one resolve, which found declarations may be used from its place: the accessibility
 * rules that apply to it, and whether static or instance members are wanted.
 */
public class AccessibilityProcessingHandler {
  private static final List<JSAccessibilityChecker> CHECKERS = List.of(
    ES6ImportAccessibilityChecker.INSTANCE, TypeScriptModuleAccessibilityChecker.INSTANCE, TypeScriptConfigAccessibilityChecker.INSTANCE);

  @Nullable protected final PsiElement place;
  private final boolean myProcessingFromIndices;
  private boolean myProcessStatics;
  private boolean myAcceptOnlyExportedSymbols;
  private boolean myAllowUnqualifiedStaticsFromInstance;
  @Nullable private String myTypeName;
  @Nullable private JSClass myClassScope;

  public AccessibilityProcessingHandler(@Nullable PsiElement place) {
    this(place, false);
  }

  public AccessibilityProcessingHandler(@Nullable PsiElement place, boolean processingFromIndices) {
    this.place = place;
    myProcessingFromIndices = processingFromIndices;
  }

  /** False when a rule that applies to this resolve reports {@code element} as not usable from the place. */
  public boolean accepts(PsiElement element, SinkResolveProcessor processor) {
    for (JSAccessibilityChecker checker : CHECKERS) {
      if (checker.isAvailable(this, processor) && checker.check(place, element) != null) return false;
    }
    return true;
  }

  public boolean isProcessingFromIndices() {
    return myProcessingFromIndices;
  }

  public boolean isProcessStatics() {
    return myProcessStatics;
  }

  public void setProcessStatics(boolean processStatics) {
    myProcessStatics = processStatics;
  }

  public boolean isAcceptOnlyExportedSymbols() {
    return myAcceptOnlyExportedSymbols;
  }

  public void setAcceptOnlyExportedSymbols() {
    myAcceptOnlyExportedSymbols = true;
  }

  public boolean isAllowUnqualifiedStaticsFromInstance() {
    return myAllowUnqualifiedStaticsFromInstance;
  }

  public void setAllowUnqualifiedStaticsFromInstance(boolean allowUnqualifiedStaticsFromInstance) {
    myAllowUnqualifiedStaticsFromInstance = allowUnqualifiedStaticsFromInstance;
  }

  @Nullable
  public String getTypeName() {
    return myTypeName;
  }

  public void setTypeName(@Nullable String qualifiedName) {
    myTypeName = qualifiedName;
  }

  /** The class whose members are being looked at from the place. */
  public void configureClassScope(@Nullable JSClass classOfContext) {
    myClassScope = classOfContext;
  }

  @Nullable
  public JSClass getClassScope() {
    return myClassScope;
  }

  /** Called as the walk enters a new scope; the rules here keep no state per scope. */
  public void startingParent(PsiElement associated) {
  }
}
