/*
 * Models a named generic type parameter that gets bound to concrete types while types are
 * compared. The assignability and equivalence checks keep a map of bindings in the
 * ProcessingContext under JSTypeUtils.ourGenericArgumentsMapKey. The first type seen for the
 * parameter is recorded, and later checks in the same context defer to that bound type. With no
 * context, assignability always succeeds, and equivalence holds only against another parameter.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.util.ProcessingContext;

import gnu.trove.THashMap;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSGenericParameterImpl extends JSTypeBaseImpl implements JSType {
  @NotNull
  private final String myName;

  public JSGenericParameterImpl(@NotNull final String name, final JSTypeSource source) {
    super(source);
    myName = name;
  }

  @Override
  public void accept(JSRecursiveTypeVisitor visitor) {
    visitor.visitJSGenericParameter(this);
  }

  @NotNull
  @Override
  public String getTypeText(final TypeTextFormat format) {
    // In SERIALIZED format a parameter named T becomes "%T%", which sets it apart from a plain
    // named type T. Every other format gives just the name.
    final String s = format == TypeTextFormat.SERIALIZED ? '%' + myName + '%' : myName;
    //noinspection ConstantConditions
    return s;
  }

  @Override
  @Nullable
  public JSClass resolveClass() {
    return null;
  }

  @Override
  public boolean isDirectlyAssignableType(final JSType type, @Nullable final ProcessingContext context) {
    // Without a context there is nowhere to record a binding, so every type is accepted.
    if (context == null) return true;

    // checking generic parameter
    Map<String, JSType> map = context.get(JSTypeUtils.ourGenericArgumentsMapKey);
    // The map is created lazily and put back into the context, so later calls that share this
    // context see the same bindings.
    if (map == null) {
      map = new THashMap<>();
      context.put(JSTypeUtils.ourGenericArgumentsMapKey, map);
    }
    JSType trueType = map.get(getTypeText());
    // A bound type other than NO_TYPE takes over the check. For example, once T is bound to
    // string, checking number against T becomes string.isDirectlyAssignableType(number).
    if (trueType != null && trueType != JSType.NO_TYPE) return trueType.isDirectlyAssignableType(type, context);

    // Another generic parameter is accepted but not recorded, so a parameter is never bound to a
    // parameter.
    if (!(type instanceof JSGenericParameterImpl)) {
      map.put(getTypeText(), type);
    }
    return true;
  }

  @Override
  public boolean isEquivalentTo(@Nullable JSType otherType, @Nullable final ProcessingContext context) {
    if (otherType instanceof JSGenericParameterImpl) {
      // Two parameters are compared by name alone, and the binding map is left untouched.
      return myName.equals(((JSGenericParameterImpl)otherType).myName);
    }
    if (otherType != null && context != null) {
      Map<String, JSType> map = context.get(JSTypeUtils.ourGenericArgumentsMapKey);
      if (map == null) {
        map = new THashMap<>();
        context.put(JSTypeUtils.ourGenericArgumentsMapKey, map);
      }
      // The first comparison records the binding and succeeds. Later comparisons are
      // delegated to the bound type.
      JSType mappedType = map.get(myName);
      if (mappedType != null) return mappedType.isEquivalentTo(otherType, context);
      map.put(myName, otherType);
      return true;
    }
    // This is reached when otherType is null or there is no context to bind in.
    return false;
  }
}
