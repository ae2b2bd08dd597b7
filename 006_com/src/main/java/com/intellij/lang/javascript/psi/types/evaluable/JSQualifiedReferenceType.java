/*
 * Models a member access, a name read from a qualifier, as an unevaluated type holding the member
 * name and the qualifier type, and acts as a reference item whose qualifier is exposed when it is
 * itself a reference item. Serialization writes the name and then the qualifier, matching the
 * reading constructor. getDeclarations gathers candidates from two places: the declarations of the
 * substituted type, when substitution gives a different type that carries declarations, and
 * symbols of that name inside a namespace qualifier, found by a walk-up resolve over indexed
 * symbols.
 */
package com.intellij.lang.javascript.psi.types.evaluable;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSReferenceItem;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.resolve.JSIndexBasedResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSReferenceExpressionResolver;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.WalkUpResolveProcessor;
import com.intellij.lang.javascript.psi.types.JSRecursiveTypeVisitor;
import com.intellij.lang.javascript.psi.types.JSTypeSerializer;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSQualifiedReferenceType extends JSEvaluableOnlyTypeBase implements JSEvaluableOnlyType, JSTypeWithDeclarations, JSReferenceItem {
  @NotNull private final String myReferenceName;
  @NotNull private final JSType myQualifierType;

  public JSQualifiedReferenceType(@NotNull String referenceName, @NotNull JSType qualifierType, @NotNull JSTypeSource source) {
    super(source);
    myReferenceName = referenceName;
    myQualifierType = qualifierType;
  }

  /**
   * Reads the name before the qualifier type, the same order serialize writes them.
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
  @NotNull
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return new JSQualifiedReferenceType(myReferenceName, myQualifierType, source);
  }

  @NotNull
  @Override
  public String getReferenceName() {
    return myReferenceName;
  }

  @Override
  public boolean hasQualifier() {
    return true;
  }

  @NotNull
  public JSType getQualifierType() {
    return myQualifierType;
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // Combines the name, the source hash and the qualifier's resolved hash, the same three parts
    // compared in isEquivalentToWithSameClass.
    return Objects.hash(myReferenceName, getSourceHashCode(), myQualifierType.resolvedHashCode());
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType type, @Nullable ProcessingContext context, boolean allowResolve) {
    final JSQualifiedReferenceType anotherType = (JSQualifiedReferenceType)type;

    return myReferenceName.equals(anotherType.myReferenceName) && Objects.equals(getSourceElement(), anotherType.getSourceElement()) &&
           myQualifierType.isEquivalentTo(anotherType.myQualifierType, context, allowResolve);
  }

  @NotNull
  @Override
  public Collection<PsiElement> getDeclarations() {
    PsiElement elementScope = getSourceElement();
    // Without a source element there is no scope to resolve in, so no declarations are reported.
    if (elementScope == null) return Collections.emptyList();

    final ArrayList<PsiElement> results = new ArrayList<>();
    JSType substitute = substitute();
    // The check against this stops the method from calling itself when substitution returns the
    // same object, which would recurse without end.
    if (substitute instanceof JSTypeWithDeclarations && substitute != this) {
      results.addAll(((JSTypeWithDeclarations)substitute).getDeclarations());
    }

    String name = getReferenceName();
    JSType qualifierType = getQualifierType();
    // Namespace results are added after any from substitution without removing duplicates, so an
    // element found both ways can appear twice.
    results.addAll(resolveNamespaceElements(elementScope, name, qualifierType));
    return results;
  }

  @NotNull
  public static Collection<PsiElement> resolveNamespaceElements(@NotNull PsiElement context, @NotNull String name,
                                                                @NotNull JSType rawQualifierType) {
    // TypeScript contexts get nothing here, so this namespace lookup applies only to other
    // dialects.
    if (DialectDetector.isTypeScript(context)) return Collections.emptyList();

    final PsiFile targetFile = context.getContainingFile();
    // A context outside any file has nothing to walk, so the result is empty.
    if (targetFile == null) return Collections.emptyList();

    final WalkUpResolveProcessor processor = new WalkUpResolveProcessor(name, targetFile, targetFile);
    processor.setAddOnlyCompleteMatches();

    // Substitutes the raw qualifier first, so a qualifier that evaluates to a namespace is
    // recognised as one.
    JSType qualifierType = rawQualifierType.substitute();
    // owner of namespace
    if (qualifierType instanceof JSNamespace) {
      // Registers the namespace's hierarchy on the processor before the indexed symbols are
      // processed, so it applies during that pass.
      processor.addTypeHierarchy((JSNamespace)qualifierType);
      JSIndexBasedResolveUtil.processAllSymbols(processor);

      // Converts the results to elements and keeps at most MAX_RESULTS_COUNT_TO_KEEP of them; if
      // the cap were 3 and five matched, only the first three in result order would be returned.
      return StreamEx.of(JSResolveResult.toElements(processor.getResults(), true))
        .limit(JSReferenceExpressionResolver.MAX_RESULTS_COUNT_TO_KEEP).toList();
    }
    return Collections.emptyList();
  }

  @Nullable
  @Override
  public JSReferenceItem getReferenceItemQualifier() {
    // Gives null when the qualifier type is not a reference item, which ends a chain of qualifiers
    // there.
    return ObjectUtils.tryCast(myQualifierType, JSReferenceItem.class);
  }
}
