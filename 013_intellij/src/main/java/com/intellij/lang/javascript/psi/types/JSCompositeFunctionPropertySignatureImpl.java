/*
 * Merges several function-typed signatures of one property name, such as overloads, into a single
 * signature. The name and the optional and readonly flags are fixed at construction and reported
 * as given. The type is built on each call as the intersection of the member types, under the
 * stored type source. The member source gathers the source elements of all members in order.
 * copyWithNewSource changes only the type source; the member list object is shared with the copy.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.recordImpl.PropertySignatureCommonImpl;
import com.intellij.psi.PsiElement;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A property declared more than once with a function type (overloads): its type is the intersection of the
 * members' types, and it comes from all their elements.
 */
public final class JSCompositeFunctionPropertySignatureImpl implements PropertySignatureCommonImpl {
  private final @NotNull String myName;
  /**
   * Held as passed in, not copied. Its order fixes the order of the intersection parts and of the
   * source elements.
   */
  private final @NotNull List<JSRecordType.PropertySignature> myMembers;
  private final boolean myOptional;
  private final boolean myReadonly;
  private final @NotNull JSTypeSource mySource;

  public JSCompositeFunctionPropertySignatureImpl(@NotNull String name,
                                                  @NotNull List<JSRecordType.PropertySignature> members,
                                                  boolean optional,
                                                  boolean readonly,
                                                  @NotNull JSTypeSource source) {
    myName = name;
    myMembers = members;
    myOptional = optional;
    myReadonly = readonly;
    mySource = source;
  }

  public @NotNull List<JSRecordType.PropertySignature> getMembers() {
    return myMembers;
  }

  public @NotNull JSTypeSource getTypeSource() {
    return mySource;
  }

  public @NotNull JSCompositeFunctionPropertySignatureImpl copyWithNewSource(@NotNull JSTypeSource source) {
    return new JSCompositeFunctionPropertySignatureImpl(myName, myMembers, myOptional, myReadonly, source);
  }

  @Override
  public @NotNull String getMemberName() {
    return myName;
  }

  @Override
  public @Nullable JSType getJSType() {
    List<JSType> types = new ArrayList<>();
    for (JSRecordType.PropertySignature member : myMembers) {
      JSType type = member.getJSType();
      if (type != null) types.add(type);
    }
    // Members without a type are skipped, and if none has one the result is null rather than an
    // empty intersection. For example, overloads (x: string) => void and (x: number) => void give
    // their two-part intersection. A typed member next to an untyped one gives an intersection of
    // one type.
    return types.isEmpty() ? null : JSCompositeTypeFactory.createIntersectionType(types, mySource);
  }

  @Override
  public boolean isOptional() {
    return myOptional;
  }

  @Override
  public boolean isConst() {
    // The readonly flag is what this signature reports as const.
    return myReadonly;
  }

  @Override
  public @NotNull JSRecordType.MemberSource getMemberSource() {
    List<PsiElement> elements = new ArrayList<>();
    for (JSRecordType.PropertySignature member : myMembers) {
      // Elements are appended in member order; duplicates are kept.
      elements.addAll(member.getMemberSource().getAllSourceElements());
    }
    // The Intersection kind matches the intersection type that getJSType builds.
    return JSRecordMemberSourceFactory.createSource(elements, JSRecordType.MemberSourceKind.Intersection);
  }
}
