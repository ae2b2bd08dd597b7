/*
 * Declares the persistent library kind with id "javaScript", whose libraries carry
 * ScriptingLibraryProperties that start from new default values.
 */
package com.intellij.lang.javascript.library;

import com.intellij.openapi.roots.OrderRootType;
import com.intellij.openapi.roots.libraries.PersistentLibraryKind;
import com.intellij.webcore.ScriptingLibraryProperties;

import org.jetbrains.annotations.NotNull;

public class JSLibraryKind extends PersistentLibraryKind<ScriptingLibraryProperties> {
  /**
   * Documentation roots are the only root type these libraries accept besides the standard ones.
   */
  private static final OrderRootType[] ADDITIONAL_ROOT_TYPES = new OrderRootType[]{OrderRootType.DOCUMENTATION};

  /**
   * One shared instance for callers that need this kind.
   */
  public final static PersistentLibraryKind<ScriptingLibraryProperties> INSTANCE = new JSLibraryKind();

  public JSLibraryKind() {
    super("javaScript");
  }

  @NotNull
  @Override
  public ScriptingLibraryProperties createDefaultProperties() {
    return new ScriptingLibraryProperties();
  }

  @NotNull
  @Override
  public OrderRootType[] getAdditionalRootTypes() {
    final OrderRootType[] types = ADDITIONAL_ROOT_TYPES;
    return types;
  }
}
