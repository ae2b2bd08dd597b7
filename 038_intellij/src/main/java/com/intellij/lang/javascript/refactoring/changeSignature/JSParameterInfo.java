package com.intellij.lang.javascript.refactoring.changeSignature;

import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ArrayFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One parameter of a signature being changed: its new name, type, modifiers and initializer, the value new call
 * sites get, and its index in the old signature (-1 for a parameter that was not there).
 */
public class JSParameterInfo {
  public static final JSParameterInfo[] EMPTY_ARRAY = new JSParameterInfo[0];
  public static final ArrayFactory<JSParameterInfo> ARRAY_FACTORY = count -> count == 0 ? EMPTY_ARRAY : new JSParameterInfo[count];

  @NotNull private String myName;
  @NotNull private String myTypeText;
  @NotNull private String myInitializer;
  @NotNull private String myDefaultValue;
  private final int myOldIndex;
  private final boolean myRest;
  @Nullable private final DialectOptionHolder myDialect;
  @Nullable private String myDeclarationText;
  @Nullable private String myModifiersText;
  @Nullable private String myOldModifiers;
  private boolean myDeclaredOptional;
  private boolean myDestructuring;
  private boolean myOptional;

  public JSParameterInfo(@Nullable String name, @Nullable String typeText, @Nullable String initializer, @Nullable String defaultValue,
                         int oldIndex) {
    this(name, typeText, initializer, defaultValue, oldIndex, false, null);
  }

  public JSParameterInfo(@Nullable String name, @Nullable String typeText, @Nullable String initializer, @Nullable String defaultValue,
                         int oldIndex, boolean isRest, @Nullable DialectOptionHolder dialect) {
    myName = StringUtil.notNullize(name);
    myTypeText = StringUtil.notNullize(typeText);
    myInitializer = StringUtil.notNullize(initializer);
    myDefaultValue = StringUtil.notNullize(defaultValue);
    myOldIndex = oldIndex;
    myRest = isRest;
    myDialect = dialect;
    myOptional = !myInitializer.isEmpty();
  }

  @NotNull
  public String getName() {
    return myName;
  }

  public void setName(@Nullable String name) {
    myName = StringUtil.notNullize(name);
  }

  @NotNull
  public String getTypeText() {
    return myTypeText;
  }

  public void setTypeText(@Nullable String typeText) {
    myTypeText = StringUtil.notNullize(typeText);
  }

  @NotNull
  public String getInitializer() {
    return myInitializer;
  }

  public void setInitializer(@Nullable String initializer) {
    myInitializer = StringUtil.notNullize(initializer);
  }

  /** The argument that call sites get for a parameter that is new in the signature. */
  @NotNull
  public String getDefaultValue() {
    return myDefaultValue;
  }

  public void setDefaultValue(@Nullable String defaultValue) {
    myDefaultValue = StringUtil.notNullize(defaultValue);
  }

  public int getOldIndex() {
    return myOldIndex;
  }

  public boolean isRest() {
    return myRest;
  }

  @Nullable
  public DialectOptionHolder getDialect() {
    return myDialect;
  }

  /** The text declaring the parameter: its name, or the whole pattern of a destructuring parameter. */
  @NotNull
  public String getDeclarationText() {
    return myDeclarationText != null ? myDeclarationText : myName;
  }

  public void setDeclarationText(@Nullable String declarationText) {
    myDeclarationText = declarationText;
    if (!myDestructuring && declarationText != null) myName = declarationText;
  }

  public boolean isDestructuringParameter() {
    return myDestructuring;
  }

  public void setDestructuringParameter(boolean destructuring) {
    myDestructuring = destructuring;
  }

  /** The modifiers written before the parameter (TypeScript constructor fields: "private", "public readonly", ...). */
  @Nullable
  public String getModifiersText() {
    return myModifiersText;
  }

  public void setModifiersText(@Nullable String modifiersText) {
    myModifiersText = modifiersText;
  }

  /** The modifiers the parameter had in the old signature. */
  @Nullable
  public String getOldModifiers() {
    return myOldModifiers;
  }

  public void setOldModifiers(@Nullable String oldModifiers) {
    myOldModifiers = oldModifiers;
  }

  /** Whether the old declaration marks the parameter optional itself (TypeScript {@code x?}). */
  public boolean isDeclaredOptional() {
    return myDeclaredOptional;
  }

  public void setDeclaredOptional(boolean declaredOptional) {
    myDeclaredOptional = declaredOptional;
    if (declaredOptional) myOptional = true;
  }

  public boolean isOptional() {
    return myOptional;
  }

  public void setOptional(boolean optional) {
    myOptional = optional;
  }

  @Override
  public String toString() {
    return getDeclarationText() + (myTypeText.isEmpty() ? "" : ":" + myTypeText) + (myInitializer.isEmpty() ? "" : " = " + myInitializer) +
           " (old " + myOldIndex + ")";
  }
}
