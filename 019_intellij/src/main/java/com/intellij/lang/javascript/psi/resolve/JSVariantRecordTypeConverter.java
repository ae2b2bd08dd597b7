/*
 * Turns a JavaScript type into a record type, a flat list of named members. Record types are
 * returned as they are, TypeScript contexts delegate to the type's own asRecordType, and
 * ECMA-sourced types give null. Composite types are converted part by part through recursion and
 * their members merged. Other types fall back to TypeScript interfaces found for the type in a
 * JavaScript context, whose members and parents' members contribute names only.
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
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSVariantRecordTypeConverter {

  @Nullable
  public static JSRecordType getTypeAsRecord(@Nullable final JSType type, @Nullable PsiElement context) {
    if (type == null) return null;
    if (type instanceof JSRecordType) {
      return (JSRecordType)type;
    }
    if (context != null && DialectDetector.isTypeScript(context)) {
      return type.asRecordType();
    }
    // This check runs before the composite and interface paths, so an ECMA-sourced type never
    // reaches them.
    if (type.getSource().isEcma()) return null;

    if (type instanceof JSCompositeTypeImpl) {
      final List<JSType> types = ((JSCompositeTypeImpl)type).getTypes();
      final List<JSRecordType.TypeMember> typeMembers = new ArrayList<>();

      for (JSType jsType : types) {
        final JSRecordType record = getTypeAsRecord(jsType, context);
        if (record != null) {
          typeMembers.addAll(record.getTypeMembers());
        }
      }
      // Members of every component that converts are concatenated with duplicate names kept; if
      // none convert, control falls through to the interface lookup on the whole type.
      if (!typeMembers.isEmpty()) return new JSRecordTypeImpl(type.getSource(), typeMembers);
    }
    Collection<TypeScriptInterface> classTypes = JSTypeUtils.getTypeScriptInterfaceInJavaScriptContext(type);
    return buildSimpleRecordType(type, classTypes);
  }

  @Nullable
  public static JSRecordType buildSimpleRecordType(@NotNull final JSType type, final Collection<TypeScriptInterface> types) {
    // An empty interface collection gives null rather than an empty record.
    if (types.isEmpty()) {
      return null;
    }
    ArrayList<JSRecordType.TypeMember> recordMembers = ContainerUtil.newArrayList();

    for (JSClass<?> classType : types) {
      // The second argument is passed as true; members are then read from every class this call
      // returns.
      Collection<JSClass<?>> parents = TypeScriptUtil.getNonStrictParents(classType, true);
      for (JSClass jsClass : parents) {
        for (JSElement member : jsClass.getMembers()) {
          if (member instanceof JSFunction ||
              member instanceof JSProperty ||
              member instanceof TypeScriptPropertySignature) {
            final String name = member.getName();
            if (name != null) {
              // Only the name survives: each member becomes a property signature with a null type,
              // so a name found in several interfaces or parents is added once per occurrence.
              recordMembers.add(new JSRecordTypeImpl.PropertySignatureImpl(member.getName(), null, false));
            }
          }
        }
      }
    }
    return new JSRecordTypeImpl(type.getSource(), recordMembers);
  }
}
