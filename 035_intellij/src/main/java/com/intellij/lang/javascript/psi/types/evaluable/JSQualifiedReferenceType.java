/*
 * Stands for a named member access on a qualifier type, such as qualifier.name, with the result
 * worked out only during evaluation. evaluate adds the qualifier type while a property-apply
 * element for the name is active, and also adds a plain reference by name when the qualifier is a
 * global named type. getDeclarations joins declarations from the substituted type with namespace
 * members found through an index-wide symbol walk rooted at the source's file; that walk is
 * skipped for TypeScript. serialize writes the name before the qualifier, matching the stream
 * constructor.
 */
package com.intellij.lang.javascript.psi.types.evaluable;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSReferenceItem;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.resolve.JSIndexBasedResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSReferenceExpressionResolver;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.resolve.WalkUpResolveProcessor;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyPropertyElement;
import com.intellij.lang.javascript.psi.types.JSRecursiveTypeVisitor;
import com.intellij.lang.javascript.psi.types.JSTypeSerializer;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSQualifiedReferenceType extends JSEvaluableOnlyTypeBase implements JSEvaluableOnlyType, JSTypeWithDeclarations, JSReferenceItem {
  private final @NotNull String myReferenceName;
  private final @NotNull JSType myQualifierType;

  public JSQualifiedReferenceType(@NotNull String referenceName, @NotNull JSType qualifierType, @NotNull JSTypeSource source) {
    super(source);
    myReferenceName = referenceName;
    myQualifierType = qualifierType;
  }

  /**
   * Reads the name and then the qualifier, the same order serialize writes them after the base
   * data.
   */
  public JSQualifiedReferenceType(@NotNull JSTypeSource source, @NotNull CharacterIterator inputStream) {
    super(source);
    myReferenceName = JSTypeSerializer.readString(inputStream);
    myQualifierType = JSTypeSerializer.TYPE_SERIALIZER.read(source, inputStream);
  }

  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
    super.serialize(outputStream);
    JSTypeSerializer.writeString(myReferenceName, outputStream);
    JSTypeSerializer.TYPE_SERIALIZER.write(myQualifierType, outputStream);
  }

  @Override
  public void acceptChildren(@NotNull JSRecursiveTypeVisitor visitor) {
    myQualifierType.accept(visitor);
  }

  @Override
  protected @NotNull JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return new JSQualifiedReferenceType(myReferenceName, myQualifierType, source);
  }

  @Override
  public @NotNull String getReferenceName() {
    return myReferenceName;
  }

  @Override
  public boolean hasQualifier() {
    // Always true, because the qualifier is a required non-null field.
    return true;
  }

  public @NotNull JSType getQualifierType() {
    return myQualifierType;
  }

  @Override
  protected int resolvedHashCodeImpl() {
    return Objects.hash(myReferenceName, getSourceHashCode(), myQualifierType.resolvedHashCode());
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType type, @Nullable ProcessingContext context, boolean allowResolve) {
    JSQualifiedReferenceType other = (JSQualifiedReferenceType)type;
    // Two references are equivalent only when name, source element and qualifier all match, which
    // is consistent with resolvedHashCodeImpl.
    return myReferenceName.equals(other.myReferenceName) && Objects.equals(getSourceElement(), other.getSourceElement())
           && myQualifierType.isEquivalentTo(other.myQualifierType, context, allowResolve);
  }

  @Override
  public @NotNull Collection<PsiElement> getDeclarations() {
    PsiElement element = getSourceElement();
    // Without a source element there is no file for the namespace walk, so neither lookup is tried
    // and the result is empty.
    if (element == null) return Collections.emptyList();
    ArrayList<PsiElement> results = new ArrayList<>();
    JSType substitute = substitute();
    // The identity check avoids calling this same method again when substitution returns this
    // instance, which would recurse without end.
    if (substitute instanceof JSTypeWithDeclarations && substitute != this) {
      results.addAll(((JSTypeWithDeclarations)substitute).getDeclarations());
    }
    String name = getReferenceName();
    JSType rawQualifierType = getQualifierType();
    // Namespace members are appended after the substitute's declarations, and duplicates between
    // the two lists are not removed.
    results.addAll(resolveNamespaceElements(element, name, rawQualifierType));
    return results;
  }

  public static @NotNull Collection<PsiElement> resolveNamespaceElements(@NotNull PsiElement context,
                                                                         @NotNull String name,
                                                                         @NotNull JSType rawQualifierType) {
    if (DialectDetector.isTypeScript(context)) {
      return Collections.emptyList();
    }
    PsiFile targetFile = context.getContainingFile();
    if (targetFile == null) return Collections.emptyList();
    // The result starts as the empty list and keeps that value unless the task sets it.
    Ref<Collection<PsiElement>> result = Ref.create(Collections.emptyList());
    // The lookup runs inside the evaluator's complexity tracker instead of being called directly.
    JSTypeEvaluator.getComplexityTracker().runTask(() -> {
      result.set(doResolveNamespaceElements(name, rawQualifierType, targetFile));
      return true;
    });
    return result.get();
  }

  private static @NotNull Collection<PsiElement> doResolveNamespaceElements(@NotNull String name,
                                                                            @NotNull JSType rawQualifierType,
                                                                            @NotNull PsiFile targetFile) {
    WalkUpResolveProcessor processor = new WalkUpResolveProcessor(name, targetFile, targetFile);
    // Only symbols whose name fully matches are collected, not partial or prefix matches.
    processor.setAddOnlyCompleteMatches();
    // The qualifier is substituted first, so the lookup happens only when it resolves to a
    // JSNamespace; any other type yields an empty list.
    JSType qualifierType = rawQualifierType.substitute();
    if (qualifierType instanceof JSNamespace) {
      // The processor is limited to the namespace's type hierarchy before every indexed symbol is
      // fed through it.
      processor.addTypeHierarchy((JSNamespace)qualifierType);
      JSIndexBasedResolveUtil.processAllSymbols(processor);
      // Results are capped at the resolver's MAX_RESULTS_COUNT_TO_KEEP so a widely used name
      // cannot return an unbounded list.
      return StreamEx.of(JSResolveResult.toElements(processor.getResults(), true))
        .limit(JSReferenceExpressionResolver.MAX_RESULTS_COUNT_TO_KEEP).toList();
    }
    return Collections.emptyList();
  }

  @Override
  public @Nullable JSReferenceItem getReferenceItemQualifier() {
    // Returns the qualifier only when it is itself a reference item, otherwise null.
    return ObjectUtils.tryCast(myQualifierType, JSReferenceItem.class);
  }

  @Override
  public void evaluate(@NotNull JSTypeEvaluator evaluator) {
    JSType qualifierType = getQualifierType();

    // The qualifier type is added while a property-apply element for the name is in effect, so for
    // a.b the type of a is evaluated with property b applied to it.
    evaluator.processItem(this, () -> evaluator.getEvaluateContext().processWithJSElementToApply(
      new JSApplyPropertyElement(getReferenceName()), () -> evaluator.addType(qualifierType, null)));
    // For a global named qualifier, an unqualified reference type by the same name is added as a
    // further candidate alongside the qualified result.
    if (JSSymbolUtil.isGlobalNamedType(qualifierType)) {
      evaluator.addType(new JSReferenceType(getReferenceName(), getSource()), null);
    }
  }

}
