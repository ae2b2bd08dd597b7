/*
 * Gathers the outcomes of a type evaluation (types, namespaces, or bare source elements), each
 * with its evaluation context, and later replays them into a JSTypeProcessor. The add methods
 * merge new types against existing ones through JSTypeUtils.addPossibleOption and drop type-less
 * entries equivalent to ones already stored. applyToProcessor then sends each entry to the
 * processor call chosen by which fields it holds. The list is created only on the first add.
 */
package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSEvaluationResultContext;
import com.intellij.lang.javascript.psi.resolve.JSSimpleTypeProcessor;
import com.intellij.lang.javascript.psi.resolve.JSTypeProcessor;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ProcessingContext;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ComparatorUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSTypeEvaluationResult {

  /**
   * An entry needs at least one of type, namespace or source, which the constructor asserts.
   */
  public static final class JSTypeEvaluationResultElement {
    @Nullable private final JSNamespace myNamespace;
    @Nullable private final JSType myType;
    @Nullable private final PsiElement mySource;
    private final boolean myIsForUnknownElement;
    @NotNull private final JSEvaluationResultContext myEvaluationContext;

    public JSTypeEvaluationResultElement(@Nullable JSType type,
                                         @Nullable JSNamespace namespace,
                                         @Nullable PsiElement source,
                                         boolean isForUnknownElement,
                                         @NotNull JSEvaluationResultContext evaluationContext) {
      assert type != null || namespace != null || source != null;
      myType = type;
      myNamespace = namespace;
      mySource = source;
      myIsForUnknownElement = isForUnknownElement;
      myEvaluationContext = evaluationContext;
    }

    @Nullable
    public JSType getType() {
      return myType;
    }

    @Nullable
    public JSNamespace getNamespace() {
      return myNamespace;
    }

    @Nullable
    public PsiElement getSource() {
      return mySource;
    }

    public boolean isForUnknownElement() {
      return myIsForUnknownElement;
    }

    @NotNull
    public JSEvaluationResultContext getEvaluationContext() {
      return myEvaluationContext;
    }

    /**
     * Two entries are equivalent when all of these hold: their sources are equal, their types and
     * namespaces are both absent or equivalent by their own checks using a fresh
     * ProcessingContext, their unknown flags match, and their contexts are equivalent.
     */
    public boolean isEquivalentTo(@NotNull JSTypeEvaluationResultElement other) {
      if (!ComparatorUtil.equalsNullable(mySource, other.mySource)) return false;
      if (myType == null) {
        if (other.myType != null) return false;
      }
      else {
        if (other.myType == null) return false;
        if (!myType.isEquivalentTo(other.myType, new ProcessingContext(), false)) return false;
      }
      if (myNamespace == null) {
        if (other.myNamespace != null) return false;
      }
      else {
        if (other.myNamespace == null) return false;
        if (!myNamespace.isEquivalentTo(other.myNamespace, new ProcessingContext())) return false;
      }
      if (myIsForUnknownElement != other.myIsForUnknownElement) return false;
      if (!myEvaluationContext.isEquivalentTo(other.myEvaluationContext)) return false;

      return true;
    }
  }

  /**
   * Stays null until the first add, and getResults and applyToProcessor treat null as empty.
   */
  @Nullable
  List<JSTypeEvaluationResultElement> myResults;

  public void applyToProcessor(@NotNull JSTypeProcessor processor) {
    if (myResults == null) return;
    for (JSTypeEvaluationResultElement result : myResults) {
      final JSEvaluateContext evaluateContext = JSEvaluateContext.fromEvaluationResultContext(result.getEvaluationContext());
      // Order of precedence: an entry with both a type and a namespace is only passed to
      // process(type). An entry with only a source is reported as unknown or as resolved,
      // depending on its flag.
      if (result.getType() != null) {
        processor.process(result.getType(), evaluateContext, result.getSource());
      }
      else if (result.getNamespace() != null) {
        processor.processNamespace(result.getNamespace(), evaluateContext, result.getSource());
      }
      else {
        final PsiElement source = result.getSource();
        assert source != null;
        if (result.myIsForUnknownElement) {
          processor.setUnknownElement(source);
        }
        else {
          processor.processResolvedElement(result.getSource(), evaluateContext);
        }
      }
    }
  }

  /** Adds a type found, with the element it comes from. */
  public void addType(@NotNull JSType type, @Nullable PsiElement source) {
    addResultElement(type, (JSNamespace)null, source, false, null);
  }

  /** A symbol namespace is stored as the namespace type its name, side and flags make. */
  public void addResultElement(@Nullable JSType type, @Nullable JSSymbolNamespace namespace, @Nullable PsiElement source,
                               @Nullable JSEvaluationResultContext evaluationContext) {
    addResultElement(type, namespace == null ? null : com.intellij.lang.javascript.psi.types.JSNamedTypeFactory.createNamespace(
      namespace.getQualifiedName(), namespace.getJSContext(), source, namespace.isExplicitlyDeclared(), namespace.isDeclaration(),
      namespace.isLocal()), source, false, evaluationContext);
  }

  /**
   * When type, namespace and source are all null, the path without a type builds an entry whose
   * constructor assertion rejects it.
   */
  @Contract("null, null, null, _, _ -> fail")
  public void addResultElement(@Nullable JSType type,
                               @Nullable JSNamespace namespace,
                               @Nullable PsiElement source,
                               boolean isForUnknownElement,
                               @Nullable JSEvaluationResultContext evaluationContext) {
    if (myResults == null) myResults = new SmartList<>();

    // A missing context is replaced by EMPTY so that the entry's non-null context holds.
    evaluationContext = ObjectUtils.notNull(evaluationContext, JSEvaluationResultContext.EMPTY);
    if (type != null) {
      // Existing types are gathered in list order, and whatever types addPossibleOption returns
      // are each appended as a new entry sharing this namespace, source and context. Existing
      // entries are never removed here.
      final List<JSType> types = ContainerUtil.mapNotNull(myResults, JSTypeEvaluationResultElement::getType);
      final List<JSType> newTypes = JSTypeUtils.addPossibleOption(new java.util.LinkedHashSet<>(types), type);
      for (JSType newType : newTypes) {
        myResults.add(new JSTypeEvaluationResultElement(newType, namespace, source, isForUnknownElement, evaluationContext));
      }
    }
    else {
      final JSTypeEvaluationResultElement e =
        new JSTypeEvaluationResultElement(null, namespace, source, isForUnknownElement, evaluationContext);
      // A linear scan; an entry equivalent to one already stored is dropped without notice.
      for (JSTypeEvaluationResultElement result : myResults) {
        if (e.isEquivalentTo(result)) {
          return;
        }
      }
      myResults.add(e);
    }
  }

  @NotNull
  public List<JSTypeEvaluationResultElement> getResults() {
    // Outside the empty case this is the live internal list, so changes made by callers change
    // this result.
    return myResults != null ? myResults : Collections.emptyList();
  }

  /**
   * Deprecated, use {@link #applyToProcessor(JSTypeProcessor)} directly
   */
  @Deprecated
  @kotlin.Deprecated(message = "Use applyToProcessor instead")
  @ApiStatus.ScheduledForRemoval(inVersion = "2020.2")
  @Nullable
  public JSType getType() {
    // Replays every entry into a simple type processor and returns the single type it ends up
    // with, which may be null.
    final JSSimpleTypeProcessor processor = new JSSimpleTypeProcessor();
    applyToProcessor(processor);
    return processor.getType();
  }
}
