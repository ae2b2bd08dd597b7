/*
 * Builds intersection types of JavaScript types and simplifies them. Nested intersections are
 * flattened, duplicates are dropped, and any JSAnyType member collapses the whole intersection to
 * any. A type is directly assignable when every member accepts it, with a general fallback check
 * otherwise. Substitution merges the members' record types into one record, intersecting the types
 * of properties that share a name.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.LinkedMultiMap;
import com.intellij.util.containers.MultiMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSIntersectionTypeImpl extends JSCompositeTypeBaseImpl {
  public static final String SEPARATOR = "&";

  public static JSType getIntersectionType(@NotNull final Collection<JSType> types, final JSTypeSource source) {
    // A linked hash set drops duplicate members while keeping their first-seen order, so the
    // separator-joined form stays stable.
    final Collection<JSType> plainTypes = ContainerUtil.newLinkedHashSet();

    addTypesOverIntersection(types, plainTypes);

    // With no members left the result is a non-explicit any type. A single member is returned as
    // itself rather than wrapped.
    if (plainTypes.size() == 0) return JSAnyType.get(null, false);
    if (plainTypes.size() == 1) return ContainerUtil.getFirstItem(plainTypes);
    if (hasAnyType(plainTypes)) {
      final JSType item = ContainerUtil.getFirstItem(plainTypes);
      assert item != null;
      return JSAnyType.get(null, true);
    }

    return new JSIntersectionTypeImpl(source, plainTypes);
  }

  public static boolean hasAnyType(@NotNull Collection<JSType> types) {
    for (JSType type : types) {
      if (type instanceof JSAnyType) return true;
    }
    return false;
  }

  /**
   * Recursively inlines the members of nested intersections, so (A & B) & C yields A, B, C. A null
   * input adds nothing.
   */
  private static void addTypesOverIntersection(@Nullable final Collection<JSType> typesToAdd,
                                               @NotNull final Collection<JSType> types) {
    if (typesToAdd == null) {
      return;
    }
    for (JSType type : typesToAdd) {
      if (type instanceof JSIntersectionTypeImpl) {
        addTypesOverIntersection(((JSIntersectionTypeImpl)type).getTypes(), types);
      }
      else {
        types.add(type);
      }
    }
  }

  @Override
  public boolean isDirectlyAssignableType(@Nullable JSType type, @Nullable ProcessingContext context) {
    // Every member must accept the type. With no members the loop never runs and the result is
    // true.
    boolean allAssignable = true;
    for (JSType myType : getTypes()) {
      if (!myType.isDirectlyAssignableType(type, context)) {
        allAssignable = false;
        break;
      }
    }

    if (allAssignable) return true;

    // If some member rejects the type, the general assignability check on the whole intersection
    // still gets a chance.
    return JSTypeCastUtil.isDirectlyAssignableTypeCommon(this, type, context).isAssignable();
  }

  public JSIntersectionTypeImpl(final JSTypeSource source, final Collection<JSType> _types) {
    super(source, _types);
  }

  @Override
  protected String getTypeSeparator() {
    return SEPARATOR;
  }

  @Override
  protected JSCompositeTypeBaseImpl createType(@NotNull final List<JSType> transformedTypes, @NotNull JSTypeSource newSource) {
    return new JSIntersectionTypeImpl(newSource, transformedTypes);
  }

  @Override
  @NotNull
  public JSType substitute() {
    // A non-null simple result from the base class short-circuits the record merge below.
    final JSType result = getSimpleCompositeTypeResult();
    if (result != null) return result;

    final Collection<JSRecordType> resolvedTypes = getNestedTypesAsRecordType();

    // When no member resolves to a record type, the result is an any type tied to this type's
    // source element.
    if (resolvedTypes.isEmpty()) {
      final JSAnyType type = JSAnyType.get(getSource().getSourceElement(), isExplicitlyDeclared());
      return type;
    }

    final List<JSRecordType.TypeMember> resultMembers = ContainerUtil.newArrayList();
    // Property signatures are grouped by name in insertion order. Other members, such as call
    // signatures, go to the result unchanged.
    MultiMap<String, JSRecordType.PropertySignature> map = new LinkedMultiMap<>();

    for (JSRecordType resolvedType : resolvedTypes) {
      for (JSRecordType.TypeMember member : resolvedType.getTypeMembers()) {
        if (member instanceof JSRecordType.PropertySignature) {
          final JSRecordType.PropertySignature propertySignature = (JSRecordType.PropertySignature)member;
          map.putValue(propertySignature.getName(), propertySignature);
        }
        else {
          resultMembers.add(member);
        }
      }
    }

    if (map.size() > 0) {
      for (Map.Entry<String, Collection<JSRecordType.PropertySignature>> entry : map.entrySet()) {
        final Collection<JSRecordType.PropertySignature> value = entry.getValue();
        if (value.size() == 1) {
          resultMembers.add(ContainerUtil.getFirstItem(value));
        }
        else {
          // A merged property is optional only if every signature is optional. For example, {a?:
          // string} & {a: number} gives a required a of type string & number.
          boolean isOptional = true;
          ArrayList<JSType> types = ContainerUtil.newArrayList();
          PsiElement propertySource = null;

          for (JSRecordType.PropertySignature signature : value) {
            if (!signature.isOptional()) isOptional = false;
            if (signature.getType() != null) {
              types.add(signature.getType());
              propertySource = signature.getSource();
            }
          }
          final JSType resultType = getIntersectionType(types, getSource());
          // The source element is kept only when exactly one signature supplied a type. If none
          // did, the intersection of the empty list is a non-explicit any.
          if (types.size() != 1) propertySource = null;
          resultMembers.add(new JSRecordTypeImpl.PropertySignatureImpl(entry.getKey(), resultType, isOptional, propertySource));
        }
      }
    }
    return new JSRecordTypeImpl(getSource(), resultMembers);
  }
}
