/*
 * Models a JSDoc block comment as a PSI element that also provides implicit elements. It gives the
 * comment's tags and the facts read from them: the typedef name and type, the generic parameters,
 * access, namespace, explicit name, type and listed properties. Flag methods report single tags.
 */
package com.intellij.lang.javascript.psi.jsdoc;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSImplicitElementProvider;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDocCommentBase;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interface representing /** JSDoc comment.
 */
public interface JSDocComment extends PsiComment, JSElement, JSImplicitElementProvider, PsiDocCommentBase {
  JSDocTag[] getTags();

  boolean hasNamespaceTag();

  @Nullable
  String getTypedefType();

  @Nullable
  String getTypedefName();

  /**
   * Never null, so callers can iterate the result without a check.
   */
  @NotNull
  List<String> getGenericParameters();

  @Nullable
  JSAttributeList.AccessType getAccessType();

  @Nullable
  String getExplicitName();
  /** The name an alias tag gives the documented element, or null. */
  @Nullable
  String getAlias();

  @Nullable JSQualifiedName getNamespace();

  boolean isNamespaceExplicitlyDeclared();
  @Nullable
  String getType();

  /**
   * Keys are qualified property names and values are strings. The whole map can be null, so
   * callers must check it first.
   */
  @Nullable
  Map<JSQualifiedName, String> getProperties();

  boolean isClassExplicitly();

  boolean hasInterfaceTag();

  boolean hasDeprecatedTag();

  boolean hasConstructsTag();

  /** Whether the comment marks the element abstract ({@code @abstract}). */
  default boolean hasAbstractTag() {
    // Defaults to false, so an implementation that does not override this never reports an
    // abstract tag.
    return false;
  }

  @NotNull
  JSContext getJSContext();

  @NotNull
  BrowserFamily getBrowserFamily();

  public enum BrowserFamily {
    ANY, IE, OPERA, GECKO
  }
}
