/*
 * Models a mapped type, readonly [K in Keys]?: Result, and expands it into a concrete record type
 * with one property for each string-literal key. substitute caches that expansion against the
 * source element until any PSI change. The expansion takes one of two paths. When Result is
 * Owner[K], the owner's matching property signatures are copied with their optionality adjusted.
 * Otherwise each literal replaces the parameter inside Result. Assignability delegates to the
 * expansion, and text and copies carry the flags, name and both child types.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptMappedJSTypeImpl extends JSTypeBaseImpl implements JSType.CompositeStructure {
  /**
   * Corresponds to the readonly modifier; it affects the type text and equivalence.
   */
  private final boolean myReadonly;
  /**
   * Corresponds to the ? modifier; expanded properties receive this optional flag.
   */
  private final boolean myOptional;
  /**
   * The name of the iteration variable; when it is null, the text shows a placeholder and
   * substitute yields the any type.
   */
  @Nullable private final String myParameterName;
  /**
   * The key type iterated over; only the string literals found in it produce properties.
   */
  @NotNull private final JSType myParameterType;
  /**
   * The template applied to each key.
   */
  @NotNull private final JSType myResultType;

  public TypeScriptMappedJSTypeImpl(@NotNull JSTypeSource source,
                                    boolean readonly,
                                    boolean optional,
                                    @Nullable String parameterName,
                                    @NotNull JSType parameterType,
                                    @NotNull JSType resultType) {
    super(source);
    myReadonly = readonly;
    myOptional = optional;
    myParameterName = parameterName;
    myParameterType = parameterType;
    myResultType = resultType;
  }

  @NotNull
  @Override
  public String getTypeText(TypeTextFormat format) {
    // With readonly and optional set, name K, key P and result R, the display text is {readonly [K
    // in P]?:R} and the serialized text is #mapped{r[K+P]?:R}.
    boolean isSerialized = format == TypeTextFormat.SERIALIZED;
    StringBuilder builder = new StringBuilder();

    if (isSerialized) {
      builder.append("#mapped");
    }

    builder.append("{");

    if (isReadonly()) {
      builder.append(isSerialized ? "r" : "readonly ");
    }

    builder.append("[");
    String name = getParameterName();
    builder.append(name == null ? "MapParameter" : name);
    builder.append(isSerialized ? "+" : " in ");
    builder.append(getParameterType().getTypeText(format));
    builder.append("]");

    if (isOptional()) {
      builder.append("?");
    }

    builder.append(":");
    builder.append(getResultType().getTypeText(format));
    builder.append("}");

    return builder.toString();
  }

  @NotNull
  @Override
  protected TypeScriptMappedJSTypeImpl copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    // The flags and the parameter name are carried over unchanged, and only the two child types
    // are transformed.
    return new TypeScriptMappedJSTypeImpl(getSource(),
                                          isReadonly(),
                                          isOptional(),
                                          myParameterName,
                                          JSTypeUtils.transformTypeHierarchySafe(getParameterType(), childTransform),
                                          JSTypeUtils.transformTypeHierarchySafe(getResultType(), childTransform));
  }

  @NotNull
  @Override
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return new TypeScriptMappedJSTypeImpl(source, myReadonly, myOptional, myParameterName, myParameterType, myResultType);
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @Nullable ProcessingContext processingContext) {
    JSType substitute = substitute();
    // Once the expansion differs from this type, its answer is final in both directions; the base
    // check runs only when substitute returns this.
    if (substitute != this) {
      return substitute.isDirectlyAssignableType(elementType, processingContext);
    }
    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @NotNull
  @Override
  public JSType substitute() {
    JSTypeSource source = getSource();
    PsiElement element = source.getSourceElement();
    // The cache is keyed on this instance and dropped on any PSI modification. Without a valid
    // source element, the expansion is recomputed on every call.
    if (element != null && element.isValid()) {
      CachedValuesManager manager = CachedValuesManager.getManager(element.getProject());

      return manager.getCachedValue(this,
                                    () -> CachedValueProvider.Result.create(substituteImpl(), PsiModificationTracker.MODIFICATION_COUNT));
    }

    return substituteImpl();
  }

  @NotNull
  private JSType substituteImpl() {
    JSType type = JSTypeUtils.getValuableType(getParameterType());
    Collection<JSStringLiteralTypeImpl> strings = TypeScriptIndexedAccessJSTypeImpl.getParameterStrings(type);
    String name = getParameterName();
    // With no literal keys or no parameter name, there is nothing to expand, so the result is the
    // any type.
    if (strings.isEmpty() || name == null) {
      return JSAnyType.getWithLanguage(getSource().getLanguage(), getSource().isExplicitlyDeclared());
    }

    JSType resultType = JSTypeUtils.getValuableType(getResultType());
    boolean optional = isOptional();
    List<JSRecordType.TypeMember> result = ContainerUtil.newSmartList();

    // Recognizes a homomorphic template such as { [K in "a"|"b"]: T[K] }, where the result indexes
    // some owner by the parameter itself.
    if (resultType instanceof TypeScriptIndexedAccessJSTypeImpl
        && isParameter(name, ((TypeScriptIndexedAccessJSTypeImpl)resultType).getParameterType())) {
      TypeScriptIndexedAccessJSTypeImpl accessJSType = (TypeScriptIndexedAccessJSTypeImpl)resultType;
      JSRecordType ownerRecordType = accessJSType.getOwner().asRecordType();

      Set<String> propertyNames = strings.stream().map(el -> el.getLiteral()).collect(Collectors.toSet());
      for (JSRecordType.TypeMember member : ownerRecordType.getTypeMembers()) {
        if (member instanceof JSRecordType.PropertySignature) {
          JSRecordType.PropertySignature propertySignature = (JSRecordType.PropertySignature)member;
          String memberName = propertySignature.getMemberName();
          if (propertyNames.contains(memberName)) {
            // A matching signature is reused as is when its optionality already equals the mapped
            // flag. Otherwise it is rebuilt with the same name, type and source but the mapped
            // flag, so in an optional mapped type a required owner property a becomes a?.
            boolean overrideOptional = optional != propertySignature.isOptional();
            result.add(overrideOptional
                       ? new JSRecordTypeImpl.PropertySignatureImpl(memberName,
                                                                    propertySignature.getType(),
                                                                    optional,
                                                                    propertySignature.getSource())
                       : propertySignature
            );
          }
        }
      }
    }
    else {
      // Each part of the result type that is the parameter is replaced by the current literal. For
      // example, keys "x"|"y" yield properties x and y, in the order getParameterStrings returns
      // them.
      for (JSStringLiteralTypeImpl string : strings) {
        JSType propertyType = JSTypeUtils.transformTypeHierarchySafe(resultType, el -> isParameter(name, el) ? string : el);
        // An indexed access created by the replacement, such as Owner["x"], is resolved at once,
        // so the property holds the looked-up type.
        if (propertyType instanceof TypeScriptIndexedAccessJSTypeImpl) {
          propertyType = propertyType.substitute();
        }
        result.add(new JSRecordTypeImpl.PropertySignatureImpl(string.getLiteral(), propertyType, optional));
      }
    }
    return new JSRecordTypeImpl(getSource(), result);
  }

  /**
   * Matches by simple type text only, so any JSTypeImpl whose text equals the name counts as the
   * parameter.
   */
  private static boolean isParameter(@NotNull String name, @NotNull JSType el) {
    return el instanceof JSTypeImpl && name.equals(el.getTypeText(TypeTextFormat.SIMPLE));
  }

  public boolean isReadonly() {
    return myReadonly;
  }

  @Override
  protected boolean isEquivalentToImpl(@NotNull JSType type, ProcessingContext context, boolean allowResolve) {
    if (type instanceof TypeScriptMappedJSTypeImpl) {
      TypeScriptMappedJSTypeImpl mappedType = (TypeScriptMappedJSTypeImpl)type;
      // The parameter name is not compared, so two mapped types that differ only in the variable
      // name are equivalent.
      return isReadonly() == mappedType.isReadonly()
             && isOptional() == mappedType.isOptional()
             && getParameterType().isEquivalentTo(mappedType.getParameterType(), context, allowResolve)
             && getResultType().isEquivalentTo(mappedType.getResultType(), context, allowResolve);
    }
    return false;
  }

  @NotNull
  public JSType getParameterType() {
    return myParameterType;
  }

  @NotNull
  public JSType getResultType() {
    return myResultType;
  }

  public boolean isOptional() {
    return myOptional;
  }

  @Nullable
  public String getParameterName() {
    return myParameterName;
  }

  @Override
  public void acceptChildren(JSRecursiveTypeVisitor visitor) {
    // The result type is visited before the parameter type.
    myResultType.accept(visitor);
    myParameterType.accept(visitor);
  }
}
