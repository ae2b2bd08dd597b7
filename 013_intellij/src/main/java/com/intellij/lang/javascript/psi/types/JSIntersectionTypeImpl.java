/*
 * Builds and represents intersection types joined by "&". getIntersectionType flattens nested
 * intersections into an insertion-ordered set and then tries getSimplifiedTypeIfPossible. That
 * step distributes the intersection over the first composite member, collapses an empty or
 * single-member set, and returns any when a member is any. A new instance is built only when none
 * of these apply. substituteCompositeImpl merges the members' record types into one record,
 * grouping property signatures by name and intersecting their types.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluator;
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

public class JSIntersectionTypeImpl extends JSCompositeTypeBaseImpl implements JSUnionOrIntersectionType {
  public static final String SEPARATOR = "&";
  @NotNull
  public static JSType getIntersectionType(@NotNull final Collection<JSType> types, @NotNull JSTypeSource source) {
    // LinkedHashSet keeps first-seen order and drops equal duplicates; this order matters because
    // distribution below replaces members by index.
    final Collection<JSType> plainTypes = ContainerUtil.newLinkedHashSet();

    addTypesOverIntersection(types, plainTypes);

    final JSType simplifiedType = getSimplifiedTypeIfPossible(plainTypes, source, false, true);

    if (simplifiedType != null) {
      return simplifiedType;
    }

    JSIntersectionTypeImpl impl = new JSIntersectionTypeImpl(source, plainTypes);

    return impl;
  }

  @Nullable
  protected static JSType getSimplifiedTypeIfPossible(@NotNull final Collection<JSType> plainTypes, JSTypeSource source, boolean allowResolve, boolean intersection) {
    // i is the position of the current type in plainTypes' iteration order, which the list copies
    // below share, so set(i, ...) replaces exactly that member.
    int i = -1;
    if (intersection) {
      for (JSType type : plainTypes) {
        i++;
        // The resolved typedef or valuable type is used only to detect a composite; the copies are
        // still built from the unresolved members.
        if (allowResolve) {
          if (type instanceof JSTypeImpl) {
            JSType typedef = ((JSTypeImpl)type).getJSTypedef();
            type = typedef != null ? typedef : type;
          }
          type = JSTypeUtils.getValuableType(type);
        }
        // Only the first composite member found is distributed, and the method returns right after
        // it.
        if (!(type instanceof JSCompositeTypeImpl)) continue;
        // distribute the intersection over the parts of the composite type
        final List<JSType> parts = ((JSCompositeTypeImpl)type).getTypes();
        final List<JSType> newParts = ContainerUtil.newArrayListWithCapacity(parts.size());
        for (int j = 0; j < parts.size(); j++) {
          final List<JSType> typesCopy = ContainerUtil.newArrayListWithCapacity(plainTypes.size());
          typesCopy.addAll(plainTypes);
          // Example: for plainTypes [A, X] where X is composite with parts [B, C], i is 1, so the
          // copies are [A, B] and [A, C]; each is intersected recursively and the results form a
          // new composite.
          typesCopy.set(i, parts.get(j));
          newParts.add(j, getIntersectionType(typesCopy, source));
        }
        return new JSCompositeTypeImpl(source, newParts);
      }
    }
    // An empty set becomes the any type, created with no source element.
    if (plainTypes.size() == 0) {
      return JSAnyType.get(null, false);
    }
    if (plainTypes.size() == 1) {
      return ContainerUtil.getFirstItem(plainTypes);
    }
    // Any member of type any turns the whole intersection into any; this applies only when
    // intersecting.
    if (intersection && hasAnyType(plainTypes)) {
      JSType item = ContainerUtil.getFirstItem(plainTypes);
      assert item != null;
      return JSAnyType.get(null, true);
    }
    
    // A null result tells the caller to build a real intersection type.
    return null;
  }

  public static boolean hasAnyType(@NotNull final Collection<JSType> types) {
    for (final JSType type : types) {
      if (type instanceof JSAnyType) {
        return true;
      }
    }
    return false;
  }

  /**
   * Recursively flattens nested intersections, so (A & B) & C adds A, B and C in that order; a
   * null input adds nothing.
   */
  protected static void addTypesOverIntersection(@Nullable final Collection<JSType> typesToAdd, @NotNull final Collection<JSType> types) {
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

  public JSIntersectionTypeImpl(@NotNull final JSTypeSource source, @NotNull final Collection<? extends JSType> _types) {
    super(source, _types);
  }

  /** The intersection of a subset of this type's members, with this type's source. */
  @NotNull
  protected JSType getSubIntersectionType(@NotNull Collection<JSType> types) {
    return getIntersectionType(types, getSource());
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull final JSType elementType,
                                                 @Nullable final ProcessingContext processingContext) {
    // The equivalence shortcut is skipped while generic type evaluation is in progress, so the
    // member-by-member check below always runs then.
    if (!JSGenericTypesEvaluator.isGenericProcessingInProgress(processingContext) && isEquivalentTo(elementType, processingContext)) {
      return true;
    }

    // The element must be assignable to every member; the first failure stops the loop and hands
    // the decision to the base class.
    boolean allAssignable = true;
    for (JSType type : getTypes()) {
      if (!type.isDirectlyAssignableType(elementType, processingContext)) {
        allAssignable = false;
        break;
      }
    }
    if (allAssignable) return true;
    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @Override
  @NotNull
  protected String getTypeSeparator() {
    return SEPARATOR;
  }

  @Override
  @NotNull
  protected JSType createType(@NotNull final List<JSType> transformedTypes, @NotNull final JSTypeSource newSource, boolean sourceOnly) {
    // Rebuilding through getIntersectionType re-flattens and re-simplifies the transformed
    // members, so the result may not be an intersection at all.
    JSType intersectionType = getIntersectionType(transformedTypes, newSource);
    return intersectionType;
  }

  @Override
  @NotNull
  protected JSType substituteCompositeImpl() {
    JSType result = getSimpleCompositeTypeResult();
    if (result != null) {
      return result;
    }

    final Collection<JSRecordType> resolvedTypes = getNestedTypesAsRecordType();
    // If no member resolves to a record type, the result is any, keeping this type's source
    // element and strictness.
    if (resolvedTypes.isEmpty()) {
      final JSAnyType type = JSAnyType.get(getSource().getSourceElement(), getSource().isStrict());

      return type;
    }

    final List<JSRecordType.TypeMember> resultMembers = ContainerUtil.newArrayList();
    // LinkedMultiMap keeps property names in first-seen order, so merged properties come out in
    // member order.
    final MultiMap<String, JSRecordType.PropertySignature> map = new LinkedMultiMap<String, JSRecordType.PropertySignature>();
    for (final JSRecordType resolvedType : resolvedTypes) {
      for (final JSRecordType.TypeMember member : resolvedType.getTypeMembers()) {
        if (member instanceof JSRecordType.PropertySignature) {
          JSRecordType.PropertySignature propertySignature = (JSRecordType.PropertySignature)member;
          final String name = propertySignature.getMemberName();
          if (map.containsKey(name)) {
            Collection<JSRecordType.PropertySignature> signatures = map.get(name);
            // A signature is dropped when a signature already kept under the same name passes
            // signaturesAreSkippablyEquivalent, so the same declaration is not intersected with
            // itself.
            if (signatures.stream().anyMatch(s -> signaturesAreSkippablyEquivalent(propertySignature, s))) {
              continue;
            }
          }
          map.putValue(name, propertySignature);
        }
        else {
          // Members that are not property signatures are copied through unmerged, duplicates
          // included.
          resultMembers.add(member);
        }
      }
    }
    if (map.size() > 0) {
      // find signatures by name, then find intersection of it
      for (Map.Entry<String, Collection<JSRecordType.PropertySignature>> entry : map.entrySet()) {
        final Collection<JSRecordType.PropertySignature> value = entry.getValue();
        // The merged property is optional only if every signature for that name is optional, so
        // {a?: X} & {a: Y} gives a required a.
        boolean isOptional = true;
        ArrayList<JSType> types = ContainerUtil.newArrayList();

        List<PsiElement> propertySources = ContainerUtil.newArrayListWithCapacity(value.size());

        for (final JSRecordType.PropertySignature signature : value) {
          if (!signature.isOptional()) isOptional = false;
          // Signatures without a type add nothing; if none has one, the empty list simplifies to
          // any.
          if (signature.getType() != null) {
            types.add(signature.getType());
          }

          JSRecordType.MemberSource memberSource = signature.getMemberSource();
          propertySources.addAll(memberSource.getAllSourceElements());
        }
        // For example, a: X from one member and a: Y from another become a: X & Y, or a simplified
        // form of it.
        JSType resultType = getIntersectionType(types, getSource());
        resultMembers.add(new JSRecordTypeImpl.PropertySignatureImpl(entry.getKey(),
                                                                     resultType,
                                                                     isOptional,
                                                                     JSRecordMemberSourceFactory
                                                                       .createSource(propertySources,
                                                                                     JSRecordType.MemberSourceKind.Intersection)));
      }
    }

    JSRecordTypeImpl impl = new JSRecordTypeImpl(getSource(), resultMembers);

    return impl;
  }

  /**
   * Skippable only when the signatures are equivalent and both sources are of Identity kind
   * pointing to the same single element reference.
   */
  private static boolean signaturesAreSkippablyEquivalent(JSRecordType.PropertySignature propertySignature, JSRecordType.PropertySignature s) {
    if (!s.isEquivalentTo(propertySignature, true)) return false;    
    JSRecordType.MemberSource memberSource = s.getMemberSource();
    JSRecordType.MemberSource otherSource = propertySignature.getMemberSource();
    if (memberSource.getMemberSourceKind() != JSRecordType.MemberSourceKind.Identity || 
        otherSource.getMemberSourceKind() != JSRecordType.MemberSourceKind.Identity) return false;
    return memberSource.getSingleElement() == otherSource.getSingleElement();
  }
}
