/*
 * Models the built-in Function type, printed "Function", and decides assignability in stages. A
 * named type that inherits Function is accepted at once, and a named TypeScript class or interface
 * is rebuilt as a type by the parser. A record type is accepted only if it has a call signature;
 * for anything else, null, function types and the parent check decide.
 */
package com.intellij.lang.javascript.psi.types.primitives;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSSpecialNamedTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSPrimitiveFunctionType extends JSSpecialNamedTypeImpl {

  public JSPrimitiveFunctionType(final JSTypeSource source, final JSNamedType.StaticOrInstance staticOrInstance) {
    super(source, staticOrInstance);
  }

  @Override
  @NotNull
  public String getTypeText(final TypeTextFormat format) {
    return "Function";
  }

  @Override
  public boolean isDirectlyAssignableType(JSType type, @Nullable ProcessingContext context) {

    if (type instanceof JSTypeImpl) {
      // inheritsFunction is checked before resolveClass, so a type known to inherit Function needs
      // no class resolution.
      if (((JSTypeImpl)type).inheritsFunction()) return true;

      final JSClass typeClass = type.resolveClass();
      if (typeClass instanceof TypeScriptInterface || typeClass instanceof TypeScriptClass) {
        // Reassigning the parameter sends the built type through the record check below. If the
        // built type is not a record, it continues to the final return.
        type = TypeScriptTypeParser.buildTypeFromClass(typeClass);
      }
    }

    // A record type never reaches the parent check. Without a CallSignature member it is rejected,
    // so a record holding only properties gives false.
    if (type instanceof JSRecordTypeImpl) {
      // The loop stops at the first call signature found. An empty member list yields false.
      for (final JSRecordTypeImpl.TypeMember typeMember  : ((JSRecordTypeImpl)type).getTypeMembers()) {
        if (typeMember instanceof JSRecordTypeImpl.CallSignature) {
          return true;
        }
      }
      return false;
    }

    return type instanceof JSNullType ||
           type instanceof JSFunctionTypeImpl  ||
           super.isDirectlyAssignableType(type, context);
  }
}
