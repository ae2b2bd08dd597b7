package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.psi.types.JSRecursiveTypeVisitor;
import com.intellij.psi.PsiElement;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A type seen as its members: properties, call and construct signatures, index signatures.
 */
public interface JSRecordType extends JSType {
  @NotNull
  List<TypeMember> getTypeMembers();

  @NotNull
  List<CallSignature> getCallSignatures();

  /** The property signatures among the members. */
  default @NotNull Collection<PropertySignature> getProperties() {
    return getTypeMembers().stream().filter(PropertySignature.class::isInstance).map(PropertySignature.class::cast).toList();
  }

  @NotNull
  Set<String> getPropertyNames();

  boolean hasProperty(@NotNull String name);

  boolean hasProperties();

  boolean hasMembers();

  boolean hasIndexers();

  /** Whether all properties are optional, so that only a value sharing none of them fails to match. */
  default boolean isWeak() {
    return false;
  }

  @Nullable
  PropertySignature findPropertySignature(@NotNull String name);

  @Nullable
  IndexSignature findIndexer(@NotNull IndexSignatureKind kind);

  /**
   * The kind of key an index signature takes.
   */
  enum IndexSignatureKind {
    STRING, NUMERIC, UNKNOWN
  }

  /**
   * Where a member comes from: the elements that declare it.
   */
  interface MemberSource {
    @NotNull
    List<PsiElement> getAllSourceElements();

    /** The one element the member comes from, or null when there are none or several. */
    @Nullable
    PsiElement getSingleElement();

    boolean isEmpty();

    boolean isUnion();

    boolean isMerged();

    boolean isReadonly();

    boolean isOptional();

    boolean isForceReadonly();

    boolean isForceOptional();

    boolean isIdentity();

    boolean hasSingleDocumentation();

    MemberSourceKind getSourceKind();

    /** The same as getSourceKind. */
    default MemberSourceKind getMemberSourceKind() {
      return getSourceKind();
    }

    MemberSource copyWithKind(MemberSourceKind kind);
  }

  /**
   * How a member's source was made: none, the declaring element itself, a union, an intersection, a getter and
   * setter merged, or a mapped type (keeping or dropping the readonly and optional status of the source).
   */
  enum MemberSourceKind {
    Empty, Identity, Union, Intersection, MergedAccessor, Mapped, MappedNoStatus;

    /** The kind of a member a mapped type makes: with or without readonly/optional modifiers. */
    public static @NotNull MemberSourceKind getMappedKind(boolean optional, boolean minusOptional, boolean readonly, boolean minusReadonly) {
      return optional || minusOptional || readonly || minusReadonly ? Mapped : MappedNoStatus;
    }

    public boolean isUnion() {
      return this == Union;
    }

    /** True for members that come from a mapped type. */
    public boolean isMapped() {
      return this == Mapped || this == MappedNoStatus;
    }

    public boolean isTypeScriptMergedTypeKind() {
      return this == MergedAccessor;
    }

    public boolean isForceReadonly() {
      return false;
    }

    public boolean isForceOptional() {
      return false;
    }

    public boolean isForceNonOptional() {
      return false;
    }

    /** A member made of one element, or of a getter and setter merged, has one documentation. */
    public boolean hasSingleDocumentation() {
      return this == Identity || this == MergedAccessor;
    }
  }

  interface TypeMember {
    @NotNull
    MemberSource getMemberSource();

    /** The type of the key this member is reached by (what keyof gives for it); null when it has none. */
    default @Nullable JSType getKeyType() {
      return null;
    }

    /** This member with its types transformed; this member when nothing changed. */
    default @NotNull TypeMember copyTypeHierarchy(@NotNull Function<JSType, JSType> transform) {
      return this;
    }

    default void appendMemberPresentation(@NotNull JSType.TypeTextFormat format,
                                          @NotNull StringBuilder builder,
                                          @NotNull String typeSeparator,
                                          char quote) {
    }

    default void appendMemberPresentation(@NotNull JSType.TypeTextFormat format,
                                          @NotNull JSTypeTextBuilder builder,
                                          @NotNull String typeSeparator,
                                          char quote) {
      StringBuilder text = new StringBuilder();
      appendMemberPresentation(format, text, typeSeparator, quote);
      builder.append(text.toString());
    }

    default void acceptChildren(@NotNull JSRecursiveTypeVisitor visitor) {
    }

    default boolean isEquivalentTo(@Nullable TypeMember other, boolean allowResolve) {
      return other == this;
    }

    default boolean isEquivalentTo(@Nullable TypeMember other, @Nullable ProcessingContext context, boolean allowResolve) {
      return isEquivalentTo(other, allowResolve);
    }

    default int resolvedHashCode() {
      return hashCode();
    }
  }

  interface PropertySignature extends TypeMember {
    @NotNull
    String getMemberName();

    /** The same as getMemberName. */
    default @NotNull String getName() {
      return getMemberName();
    }

    /** The access of the one declaring element's attribute list; public when there is none. */
    default com.intellij.lang.javascript.psi.ecmal4.JSAttributeList.AccessType getAccessType() {
      PsiElement element = getMemberSource().getSingleElement();
      com.intellij.lang.javascript.psi.ecmal4.JSAttributeList list =
        element instanceof com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner
        ? ((com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner)element).getAttributeList() : null;
      return list != null ? list.getAccessType() : com.intellij.lang.javascript.psi.ecmal4.JSAttributeList.AccessType.PUBLIC;
    }

    @Nullable
    JSType getJSType();

    boolean isOptional();

    /** The type as read: an optional property's type may also be undefined. */
    default @Nullable JSType getJSTypeWithOptionality() {
      return getJSType();
    }

    /** The same as getJSType. */
    default @Nullable JSType getType() {
      return getJSType();
    }

    /** Readonly. */
    default boolean isConst() {
      return false;
    }

    default boolean hasValidName() {
      return true;
    }
  }

  interface CallSignature extends TypeMember {
    boolean hasNew();

    @NotNull
    JSFunctionType getFunctionType();

    /** The parameters of the signature's function type. */
    default @NotNull List<JSParameterTypeDecorator> getParameterTypeDecorators() {
      return getFunctionType().getParameters();
    }

    /** The return type of the signature's function type. */
    default @Nullable JSType getReturnType() {
      return getFunctionType().getReturnType();
    }
  }

  interface IndexSignature extends TypeMember {
    /** Whether the signature stands for a computed property name. */
    default boolean isForComputedProperty() {
      return false;
    }

    @NotNull
    IndexSignatureKind getIndexSignatureKind();

    @NotNull
    JSType getMemberParameterType();

    @NotNull
    JSType getMemberType();

    @Override
    default @Nullable JSType getKeyType() {
      return getMemberParameterType();
    }
  }
}
