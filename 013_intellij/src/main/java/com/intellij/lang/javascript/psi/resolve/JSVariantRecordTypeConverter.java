/*
 * Turns a JavaScript type into a record type that lists its members. getTypeAsRecord returns
 * record types unchanged and returns null for types whose source is ECMA. Otherwise it expands the
 * type, and for a composite type it recurses into each part and merges their members. Failing
 * that, a TypeScript context or type defers to the type's own asRecordType, and any other type
 * falls back to buildSimpleRecordType, which collects member names from the TypeScript interfaces
 * found for the expanded type.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSVariantRecordTypeConverter {
  @Nullable
  public static JSRecordType getTypeAsRecord(@Nullable final JSType type, @Nullable final PsiElement context) {
    if (type == null) return null;
    if (type instanceof JSRecordType) {
      return (JSRecordType)type;
    }
    if (type.getSource().isEcma()) {
      return null;
    }

    final JSType expandedAndOptimized = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(type);
    if (expandedAndOptimized instanceof JSCompositeTypeImpl) {
      final List<JSType> types = ((JSCompositeTypeImpl)expandedAndOptimized).getTypes();
      // merge the members of every part of the composite type
      final List<JSRecordType.TypeMember> members = new ArrayList<>();
      // Parts that give no record are skipped, and duplicate members are kept. For example, parts
      // with 2 and 3 members give one record of 5. If no part yields members, control falls
      // through to the paths below using the expanded type.
      for (JSType type1 : types) {
        final JSRecordType asRecordType = getTypeAsRecord(type1, context);
        if (asRecordType != null) {
          members.addAll(asRecordType.getTypeMembers());
        }
      }
      if (!members.isEmpty()) {
        return new JSRecordTypeImpl(expandedAndOptimized.getSource(), members);
      }
    }

    // This branch needs a non-null context, so with a null context even a TypeScript type goes to
    // the interface lookup.
    if (context != null && (DialectDetector.isTypeScript(context) || expandedAndOptimized.isTypeScript())) {
      return expandedAndOptimized.asRecordType();
    }

    final Collection<TypeScriptInterface> classTypes = JSTypeUtils.getTypeScriptInterfaceInJavaScriptContext(expandedAndOptimized);
    return buildSimpleRecordType(expandedAndOptimized, classTypes);
  }

  @Nullable
  public static JSRecordType buildSimpleRecordType(@NotNull JSType type, Collection<TypeScriptInterface> classTypes) {
    // Having no interfaces gives null rather than an empty record.
    if (classTypes.isEmpty()) return null;

    final List<JSRecordType.TypeMember> recordMembers = ContainerUtil.newArrayList();

    for (JSClass classType : classTypes) {
      // Members are gathered from every class getNonStrictParents returns for each interface.
      final Collection<JSClass<?>> parentClasses = TypeScriptUtil.getNonStrictParents(classType, true);
      for (JSClass<?> parentClass : parentClasses) {
        for (JSElement member : parentClass.getMembers()) {
          // Only functions, properties and property signatures count, and the cast below relies on
          // each of these being a named element.
          if (member instanceof JSFunction || member instanceof JSProperty || member instanceof TypeScriptPropertySignature) {
            final String name = ((PsiNamedElement)member).getName();
            if (name != null) {
              // Each entry carries just the name, so a name declared in several parents is added
              // once per declaration.
              recordMembers.add(new JSRecordTypeImpl.PropertySignatureImpl(name, null, false));
            }
          }
        }
      }
    }

    // If every member was filtered out or unnamed, the result is an empty record, not null.
    return new JSRecordTypeImpl(type.getSource(), recordMembers);
  }
}
