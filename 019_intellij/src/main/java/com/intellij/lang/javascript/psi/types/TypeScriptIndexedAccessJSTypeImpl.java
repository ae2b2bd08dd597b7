/*
 * Models an indexed-access type: an owner type read at a key type, printed as Owner[Key].
 * substitute resolves it by collecting the string literals found in the key type and gathering the
 * types of the owner's property signatures with those names. Assignability first asks that
 * resolved type, and equivalence compares the owner and key pairwise. The static
 * getParameterStrings helper also supplies the key set that TypeScriptMappedJSTypeImpl expands
 * into properties. Both copy methods rebuild the same owner and key pair, either through a child
 * transform or under a new source.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptIndexedAccessJSTypeImpl extends JSTypeBaseImpl implements JSType.CompositeStructure {
  /**
   * The type being indexed; its record form supplies the candidate properties.
   */
  @NotNull private final JSType myOwner;
  /**
   * The key type; only the string literals found in it act as property names.
   */
  @NotNull private final JSType myParameterType;

  public TypeScriptIndexedAccessJSTypeImpl(@NotNull JSType owner, @NotNull JSType parameterType, @NotNull JSTypeSource source) {
    super(source);
    myOwner = owner;
    myParameterType = parameterType;
  }

  @NotNull
  @Override
  public String getTypeText(TypeTextFormat format) {
    // Serialized form is #indt(Owner,Key) and display form is Owner[Key]; for example, owner text
    // A and key text B give A[B] or #indt(A,B).
    boolean isSerialized = format == TypeTextFormat.SERIALIZED;
    StringBuilder result = new StringBuilder();

    if (isSerialized) {
      result.append("#indt");
      result.append("(");
    }
    result.append(getOwner().getTypeText(format));
    result.append(isSerialized ? "," : "[");
    result.append(getParameterType().getTypeText(format));
    result.append(isSerialized ? "" : "]");

    if (isSerialized) {
      result.append(")");
    }
    return result.toString();
  }

  @NotNull
  @Override
  protected JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    // Both children go through the transform, while the source stays the same.
    return new TypeScriptIndexedAccessJSTypeImpl(JSTypeUtils.transformTypeHierarchySafe(getOwner(), childTransform),
                                                 JSTypeUtils.transformTypeHierarchySafe(getParameterType(), childTransform),
                                                 getSource());
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @Nullable ProcessingContext processingContext) {
    JSType substitute = substitute();
    // The identity check stops the call from delegating to itself. Only a true answer from the
    // substitute ends the check early; a false one still falls back to the base check.
    if (substitute != this && substitute.isDirectlyAssignableType(elementType, processingContext)) {
      return true;
    }

    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @NotNull
  @Override
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return new TypeScriptIndexedAccessJSTypeImpl(getOwner(), getParameterType(), source);
  }

  @Override
  protected boolean isEquivalentToImpl(@NotNull JSType type, ProcessingContext context, boolean allowResolve) {
    if (type instanceof TypeScriptIndexedAccessJSTypeImpl) {
      TypeScriptIndexedAccessJSTypeImpl indexedAccessJSType = (TypeScriptIndexedAccessJSTypeImpl)type;
      // Both the owner and the key must match. Any other class of type is never equivalent, even
      // if it would resolve to the same substitute.
      return indexedAccessJSType.getOwner().isEquivalentTo(getOwner(), context, allowResolve)
             && indexedAccessJSType.getParameterType().isEquivalentTo(getParameterType(), context, allowResolve);
    }
    return false;
  }

  @NotNull
  @Override
  public JSType substitute() {
    // The owner is unwrapped to its valuable type before its record view is taken.
    JSType ownerType = JSTypeUtils.getValuableType(getOwner());

    JSRecordType recordType = ownerType.asRecordType();
    List<JSType> result = ContainerUtil.newSmartList();
    // Literals are collected into a set, so repeated keys collapse. If no literal can be found,
    // the result is the any type for the source's language and explicit flag.
    Set<String> strings = getParameterStrings(getParameterType()).stream().map(el -> el.getLiteral()).collect(Collectors.toSet());
    if (strings.isEmpty()) {
      return JSAnyType.getWithLanguage(getSource().getLanguage(), getSource().isExplicitlyDeclared());
    }

    // Only property signatures whose name is one of the keys contribute. Other member kinds are
    // skipped, and properties whose type is null are dropped.
    for (JSRecordType.TypeMember member : recordType.getTypeMembers()) {
      if (member instanceof JSRecordType.PropertySignature) {
        JSRecordType.PropertySignature propertySignature = (JSRecordType.PropertySignature)member;
        String name = propertySignature.getMemberName();
        if (strings.contains(name)) {
          JSType type = propertySignature.getType();
          if (type != null) {
            result.add(type);
          }
        }
      }
    }

    // A single match is returned as it is, while zero or several matches are wrapped in a
    // composite. For keys "a"|"b" with a: number and b: string, the result is a composite of
    // number and string.
    JSType type = result.size() == 1 ? result.get(0) : new JSCompositeTypeImpl(getSource(), result);
    return type;
  }

  /**
   * Follows the typedef of a JSTypeImpl, then accepts a lone string literal or the literal members
   * of a composite, ignoring that composite's other members. Failing both, it retries on the
   * original type's substitute, as long as that is a different object. The retries end when
   * substitute returns the same instance, and the result is then empty.
   */
  public static Collection<JSStringLiteralTypeImpl> getParameterStrings(@NotNull JSType parameterType) {
    JSType type = JSTypeUtils.getValuableType(parameterType);
    if (type instanceof JSTypeImpl) {
      type = ((JSTypeImpl)type).getTypedef();
    }
    if (type instanceof JSStringLiteralTypeImpl) {
      return ContainerUtil.createMaybeSingletonList((JSStringLiteralTypeImpl)type);
    }
    else if (type instanceof JSCompositeTypeImpl) {
      // A linked set drops duplicate literals while keeping their first-seen order, and the mapped
      // type emits properties in that order.
      Set<JSStringLiteralTypeImpl> result = ContainerUtil.newLinkedHashSet();
      for (JSType jsType : ((JSCompositeTypeImpl)type).getTypes()) {
        if (jsType instanceof JSStringLiteralTypeImpl) {
          result.add((JSStringLiteralTypeImpl)jsType);
        }
      }
      return result;
    }

    JSType substitute = parameterType.substitute();
    if (substitute != parameterType) {
      return getParameterStrings(substitute);
    }
    return ContainerUtil.emptyList();
  }

  @NotNull
  public JSType getOwner() {
    return myOwner;
  }

  @NotNull
  public JSType getParameterType() {
    return myParameterType;
  }
}
