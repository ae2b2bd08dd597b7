/*
 * Builds and evaluates intersection types. The factory flattens nested intersections, drops
 * duplicates while keeping first-seen order, and collapses empty, single or any-containing sets. A
 * source is assignable if every member accepts it, with a shared fallback check. substitute()
 * merges the record forms of the members into one record, intersecting the types of properties
 * that share a name.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.LinkedMultiMap;
import com.intellij.util.containers.MultiMap;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// A & B
public class JSIntersectionTypeImpl extends JSCompositeTypeBaseImpl {
  public static final String SEPARATOR = "&";

  public static JSType getIntersectionType(@NotNull final Collection<JSType> types, JSTypeSource source) {
    // The linked hash set keeps first-seen order, so for example A, then A & B, then B flattens to
    // A, B.
    Collection<JSType> result = ContainerUtil.newLinkedHashSet();  // avoid duplicates or noise
    addTypesOverIntersection(types, result);
    // Empty input gives an any that is not marked as declared, and one remaining type is returned
    // as itself.
    if (result.size() == 0) {
      return JSAnyType.get(null, false);
    }
    else if (result.size() == 1) {
      return ContainerUtil.getFirstItem(result);
    }

    // if there is "any" we can return just it
    if (hasAnyType(result)) {
      // Whichever member is any, the result is an any marked as declared.
      final JSType anyType = ContainerUtil.getFirstItem(result);
      assert anyType != null;
      return JSAnyType.get(null, true);
    }
    return new JSIntersectionTypeImpl(source, result);
  }

  public static boolean hasAnyType(@NotNull Collection<JSType> result) {
    for (JSType t : result) {
      if (t instanceof JSAnyType) return true;
    }
    return false;
  }

  private static void addTypesOverIntersection(@Nullable Collection<JSType> types, @NotNull final Collection<JSType> result) {
    // Recursion flattens intersections nested at any depth, and a null collection adds nothing.
    if (types == null) return;
    for (JSType t : types) {
      if (t instanceof JSIntersectionTypeImpl) {
        addTypesOverIntersection(((JSIntersectionTypeImpl)t).getTypes(), result);
      }
      else {
        result.add(t);
      }
    }
  }

  public JSIntersectionTypeImpl(final JSTypeSource source, final Collection<JSType> _types) {
    super(source, _types);
  }

  public boolean isDirectlyAssignableType(@Nullable final JSType type, @Nullable final ProcessingContext context) {
    // The source is accepted if each member accepts it; an intersection with no members accepts
    // anything. Otherwise the common check in JSTypeCastUtil decides.
    boolean isGood = true;
    for (JSType t : getTypes()) {
      if (!t.isDirectlyAssignableType(type, context)) {
        isGood = false;
        break;
      }
    }
    if (isGood) return true;
    return JSTypeCastUtil.isDirectlyAssignableTypeCommon(this, type, context).isAssignable();
  }

  protected String getTypeSeparator() {
    return SEPARATOR;
  }

  protected JSCompositeTypeBaseImpl createType(@NotNull final List<JSType> transformedTypes, @NotNull final JSTypeSource newSource) {
    return new JSIntersectionTypeImpl(newSource, transformedTypes);
  }

  @NotNull
  public JSType substitute() {
    final JSType type = getSimpleCompositeTypeResult();
    // A simple composite result, when there is one, short-circuits the record merge.
    if (type != null) return type;

    final Collection<JSRecordType> resolvedTypes = getNestedTypesAsRecordType();
    // With no record forms to merge, the result is any, keeping the source element and the
    // declared flag.
    if (resolvedTypes.isEmpty()) return JSAnyType.get(getSource().getSourceElement(), isExplicitlyDeclared());

    List<JSRecordType.TypeMember> resultMembers = ContainerUtil.newArrayList();
    // Properties are grouped by name in first-seen order, while other members pass through
    // unchanged.
    MultiMap<String, JSRecordTypeImpl.PropertySignature> conflicted = new LinkedMultiMap<String, JSRecordTypeImpl.PropertySignature>();

    for (JSRecordType record : resolvedTypes) {
      final List<JSRecordType.TypeMember> currentTypeMembers = record.getTypeMembers();
      for (JSRecordType.TypeMember member : currentTypeMembers) {
        if (member instanceof JSRecordTypeImpl.PropertySignature) {
          JSRecordTypeImpl.PropertySignature property = (JSRecordTypeImpl.PropertySignature)member;
          conflicted.putValue(property.getName(), property);
        }
        else resultMembers.add(member);
      }
    }

    // merging properties for intersection
    if (conflicted.size() > 0) {
      for (Map.Entry<String,Collection<JSRecordTypeImpl.PropertySignature>> property: conflicted.entrySet()) {
        final Collection<JSRecordTypeImpl.PropertySignature> values = property.getValue();
        // A name with one signature is kept as is. Several are merged: optional only if all are
        // optional, with the non-null types intersected. For example, x?: A and x: B give a
        // required x of type A & B.
        if (values.size() == 1) {
          resultMembers.add(ContainerUtil.getFirstItem(values));
        } else {
          boolean optional = true;
          List<JSType> types = ContainerUtil.newArrayList();
          for (JSRecordTypeImpl.PropertySignature signature : values) {
            if (!signature.optional) optional = false;
            if (signature.getType() != null) types.add(signature.getType());
          }

          // If no signature had a type, the empty list makes the merged type any.
          JSType mergedType = getIntersectionType(types, getSource());
          resultMembers.add(new JSRecordTypeImpl.PropertySignature(property.getKey(), mergedType, optional));
        }
      }
    }

    // The merged record takes this intersection's source.
    return new JSRecordTypeImpl(getSource(), resultMembers);
  }
}
