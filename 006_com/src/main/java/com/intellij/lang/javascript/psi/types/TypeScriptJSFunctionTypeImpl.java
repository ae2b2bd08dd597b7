/*
 * Extends the base function type with the signature's type parameter declarations and an array of
 * parameter names. Both are passed unchanged into every copy, whether the copy changes the source
 * or the return type. The shorter constructor uses an empty name array, so no parameter has a
 * name. Names are looked up by a 1-based index, and anything out of range gives null.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSFunctionType;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.typescript.TypeScriptGenericDeclarationTypeImpl;
import com.intellij.util.ArrayUtil;
import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A function type built from a TypeScript signature: besides the parameters and return type it
 * keeps the signature's type parameters and, when known, the parameter names.
 */
public class TypeScriptJSFunctionTypeImpl extends JSFunctionTypeImpl {
  /**
   * Stored as given by the caller; copies share the same list and the same name array.
   */
  private final @NotNull List<TypeScriptGenericDeclarationTypeImpl> myGenericDeclarations;
  private final String @NotNull [] myParameterNames;

  public TypeScriptJSFunctionTypeImpl(@NotNull JSTypeSource source,
                                      @NotNull List<TypeScriptGenericDeclarationTypeImpl> genericDeclarations,
                                      @NotNull List<JSParameterTypeDecorator> parameters,
                                      String @NotNull [] parameterNames,
                                      @Nullable JSType thisType,
                                      @Nullable JSType returnType) {
    // The base takes the return type before the this type, the reverse of this constructor's
    // order, and gets null as its last argument.
    super(source, parameters, returnType, thisType, null);
    myGenericDeclarations = genericDeclarations;
    myParameterNames = parameterNames;
  }

  public TypeScriptJSFunctionTypeImpl(@NotNull JSTypeSource source,
                                      @NotNull List<TypeScriptGenericDeclarationTypeImpl> genericDeclarations,
                                      @NotNull List<JSParameterTypeDecorator> parameters,
                                      @Nullable JSType thisType,
                                      @Nullable JSType returnType) {
    // With an empty name array, getParameterName returns null for every index.
    this(source, genericDeclarations, parameters, ArrayUtil.EMPTY_STRING_ARRAY, thisType, returnType);
  }

  public @NotNull List<TypeScriptGenericDeclarationTypeImpl> getGenericDeclarations() {
    return myGenericDeclarations;
  }

  /** Index 1 is the first parameter; parameters past the known names have none. */
  @Override
  protected String getParameterName(int index) {
    // Example: with names {"a", "b"}, index 1 gives "a" and index 2 gives "b", while 0 or 3 gives
    // null.
    return index >= 1 && index <= myParameterNames.length ? myParameterNames[index - 1] : null;
  }

  @Override
  protected @NotNull JSType copyWithNewSource(@NotNull JSTypeSource source) {
    // Keeps every field except the source.
    return new TypeScriptJSFunctionTypeImpl(source, myGenericDeclarations, getParameters(), myParameterNames, getThisType(),
                                            getReturnType());
  }

  @Override
  public @NotNull JSFunctionType copyWithReturnType(@Nullable JSType returnType) {
    // Keeps the source, the type parameters, the parameters, the names and the this type, and
    // replaces only the return type, which may be null.
    return new TypeScriptJSFunctionTypeImpl(getSource(), myGenericDeclarations, getParameters(), myParameterNames, getThisType(),
                                            returnType);
  }
}
