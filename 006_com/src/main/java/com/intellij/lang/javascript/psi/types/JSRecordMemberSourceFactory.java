/*
 * Builds JSRecordType.MemberSource values that record which PSI elements a record member came
 * from, together with a kind. The factory methods normalize by count: null or no non-null elements
 * give the shared empty source, one element gives a single source, several give a multiple source,
 * so a MultipleMemberSource built through them holds at least two elements. The shared base reads
 * the union, merged, readonly and optional flags from the kind, and falls back to the source
 * elements only for optionality. copyWithKind keeps the elements and swaps the kind.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSOptionalOwner;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSRecordMemberSourceFactory {

  @NotNull
  public static JSRecordType.MemberSource createEmptySource() {
    return EmptyMemberSource.INSTANCE;
  }

  @NotNull
  public static JSRecordType.MemberSource createSource(@Nullable PsiElement element) {
    return element == null ? EmptyMemberSource.INSTANCE : new SingleMemberSource(element);
  }

  @NotNull
  public static JSRecordType.MemberSource createSource(@Nullable PsiElement element,
                                                       @NotNull JSRecordType.MemberSourceKind memberSourceKind) {
    return element == null ? EmptyMemberSource.INSTANCE : new SingleMemberSource(element, memberSourceKind);
  }

  @NotNull
  public static JSRecordType.MemberSource createSource(final @NotNull Collection<PsiElement> elements,
                                                       @NotNull JSRecordType.MemberSourceKind memberSourceKind) {
    // Copying into a LinkedHashSet drops duplicates, so [a, a, b] becomes two elements. The order that
    // follows is the input order of first occurrence.
    return createSource(new LinkedHashSet<>(elements), memberSourceKind);
  }

  @NotNull
  public static JSRecordType.MemberSource createSource(@NotNull Set<PsiElement> elements,
                                                       @NotNull JSRecordType.MemberSourceKind memberSourceKind) {
    // Null entries are filtered out before counting, so a set of {a, null} leaves [a] and yields
    // SingleMemberSource(a, kind); the remaining order is the set's iteration order.
    List<PsiElement> elementsList = ContainerUtil.filter(elements, element -> element != null);
    int size = elementsList.size();
    if (size == 0) return EmptyMemberSource.INSTANCE;
    if (size == 1) return createSource(elementsList.get(0), memberSourceKind);
    return new MultipleMemberSource(elementsList, memberSourceKind);
  }

  /**
   * Holds the kind shared by the single and multiple sources; each subclass supplies the element
   * list that isOptional inspects.
   */
  private static abstract class MemberSourceBase implements JSRecordType.MemberSource {
    private final JSRecordType.MemberSourceKind myMemberSourceKind;

    MemberSourceBase(JSRecordType.MemberSourceKind memberSourceKind) {
      myMemberSourceKind = memberSourceKind;
    }

    @Override
    public JSRecordType.MemberSourceKind getSourceKind() {
      return myMemberSourceKind;
    }

    @Override
    public boolean isEmpty() {
      return false;
    }

    @Override
    public boolean isUnion() {
      return myMemberSourceKind.isUnion();
    }

    @Override
    public boolean isMerged() {
      return myMemberSourceKind.isTypeScriptMergedTypeKind();
    }

    @Override
    public boolean isReadonly() {
      // Both readonly queries read the same force flag, so in the base a source counts as readonly
      // only when its kind forces it.
      return myMemberSourceKind.isForceReadonly();
    }

    @Override
    public boolean isForceReadonly() {
      return myMemberSourceKind.isForceReadonly();
    }

    @Override
    public boolean isForceOptional() {
      return myMemberSourceKind.isForceOptional();
    }

    @Override
    public boolean isOptional() {
      JSRecordType.MemberSourceKind kind = myMemberSourceKind;
      // A forced-optional kind wins over a forced-non-optional one; only when neither is set do
      // the elements decide.
      if (kind.isForceOptional()) return true;
      if (kind.isForceNonOptional()) return false;

      // Every element must be optional: for [p, q] with p optional and q not, the result is false.
      // On an empty list allMatch yields true.
      return getAllSourceElements().stream().allMatch(MemberSourceBase::isOptionalPredicate);
    }

    private static boolean isOptionalPredicate(final PsiElement e) {
      // Elements that are not JSOptionalOwner count as non-optional, so a single such element
      // makes the source non-optional.
      return e instanceof JSOptionalOwner && ((JSOptionalOwner)e).isOptional();
    }

    @Override
    public boolean isIdentity() {
      return myMemberSourceKind == JSRecordType.MemberSourceKind.Identity;
    }
  }

  public static final class EmptyMemberSource extends MemberSourceBase {
    /**
     * Shared instance returned by every factory method for empty input.
     */
    public static final EmptyMemberSource INSTANCE = new EmptyMemberSource();

    public EmptyMemberSource() {
      super(JSRecordType.MemberSourceKind.Empty);
    }

    @Override
    public boolean isEmpty() {
      return true;
    }

    @Override
    public boolean isUnion() {
      return false;
    }

    @Override
    public boolean isMerged() {
      return false;
    }

    @Override
    public boolean isReadonly() {
      return false;
    }

    @Override
    public boolean isOptional() {
      return false;
    }

    @Override
    public boolean hasSingleDocumentation() {
      return true;
    }

    @Override
    public @Nullable PsiElement getSingleElement() {
      return null;
    }

    @Override
    public @NotNull List<PsiElement> getAllSourceElements() {
      return ContainerUtil.emptyList();
    }

    @Override
    public JSRecordType.MemberSource copyWithKind(JSRecordType.MemberSourceKind kind) {
      return this;
    }
  }

  public static final class SingleMemberSource extends MemberSourceBase {
    private final @NotNull PsiElement mySourceElement;
    /**
     * Built once in the constructor, so getAllSourceElements returns the same one-element list on
     * every call.
     */
    private final @NotNull List<PsiElement> myElementSingletonList;

    public SingleMemberSource(@NotNull PsiElement sourceElement) {
      super(JSRecordType.MemberSourceKind.Identity);
      mySourceElement = sourceElement;
      myElementSingletonList = ContainerUtil.createMaybeSingletonList(sourceElement);
    }

    public SingleMemberSource(@NotNull PsiElement sourceElement, @NotNull JSRecordType.MemberSourceKind memberSourceKind) {
      super(memberSourceKind);
      mySourceElement = sourceElement;
      myElementSingletonList = ContainerUtil.createMaybeSingletonList(sourceElement);
    }

    @Override
    public boolean hasSingleDocumentation() {
      return getSourceKind().hasSingleDocumentation();
    }

    @Override
    public PsiElement getSingleElement() {
      return mySourceElement;
    }

    @Override
    public @NotNull List<PsiElement> getAllSourceElements() {
      return myElementSingletonList;
    }

    @Override
    public JSRecordType.MemberSource copyWithKind(JSRecordType.MemberSourceKind kind) {
      return new SingleMemberSource(mySourceElement, kind);
    }
  }

  public static final class MultipleMemberSource extends MemberSourceBase {
    /**
     * Stores the list reference it receives; copyWithKind passes the same list on to the new
     * source.
     */
    private final @NotNull List<PsiElement> mySourceElements;

    public MultipleMemberSource(@NotNull List<PsiElement> sourceElements, @NotNull JSRecordType.MemberSourceKind memberSourceKind) {
      super(memberSourceKind);
      mySourceElements = sourceElements;
    }

    @Override
    public @Nullable PsiElement getSingleElement() {
      // Gives the first element in list order; the size check covers an empty list passed straight
      // to the public constructor.
      return mySourceElements.size() == 0 ? null : mySourceElements.get(0);
    }

    @Override
    public @NotNull List<PsiElement> getAllSourceElements() {
      return mySourceElements;
    }

    @Override
    public JSRecordType.MemberSource copyWithKind(JSRecordType.MemberSourceKind kind) {
      return new MultipleMemberSource(mySourceElements, kind);
    }

    @Override
    public boolean hasSingleDocumentation() {
      return false;
    }
  }
}
