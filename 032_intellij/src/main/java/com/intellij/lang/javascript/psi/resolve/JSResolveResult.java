/*
 * Holds one resolve target together with the import statement used to reach it, whether an ES6
 * import was used, and an optional problem key naming a JavaScriptBundle message. A null key means
 * a valid result, and UNDEFINED_RESOLVE_PROBLEM marks an invalid result that has no specific
 * message. The other constants are such keys, and INSUFFICIENT_VISIBILITY_PROBLEM_KEYS groups the
 * visibility ones. toElements flattens an array of results into its valid, non-null elements.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.psi.ecmal4.JSImportStatement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.PropertyKey;

public class JSResolveResult implements ResolveResult {
  @NonNls public static final String UNDEFINED_RESOLVE_PROBLEM = "*Undefined resolve problem!*";
  @NonNls public static final String QUALIFIED_NAME_IS_NOT_IMPORTED = "javascript.qualified.name.is.not.imported.message";
  @NonNls public static final String ELEMENT_IS_NOT_ACCESSIBLE = "javascript.element.is.not.accessible.message";
  @NonNls public static final String PROTECTED_MEMBER_IS_NOT_ACCESSIBLE = "javascript.protected.member.is.not.accessible.message";
  @NonNls public static final String MEMBER_FROM_UNOPENED_NAMESPACE = "javascript.member.from.unopened.namespace.message";
  @NonNls public static final String PROPERTY_IS_READ_ONLY = "javascript.property.is.read.only.message";
  @NonNls public static final String PROPERTY_IS_WRITE_ONLY = "javascript.property.is.write.only.message";
  @NonNls public static final String PRIVATE_MEMBER_IS_NOT_ACCESSIBLE = "javascript.private.member.is.not.accessible.message";
  @NonNls public static final String JS_PRIVATE_MEMBER_IS_NOT_ACCESSIBLE = "javascript.jsdoc.private.member.is.not.accessible.message";
  @NonNls public static final String JS_PROTECTED_MEMBER_IS_NOT_ACCESSIBLE =
    "javascript.jsdoc.protected.member.is.not.accessible.message";
  @NonNls public static final String JS_NEED_TO_BE_EXPORTED = "javascript.element.need.to.be.exported";
  @NonNls public static final String JS_NEED_TO_BE_IMPORTED = "javascript.element.need.to.be.imported";
  @NonNls public static final String TS_NEED_TO_BE_INCLUDED_TO_CONFIG = "javascript.element.need.to.be.included.to.config";
  @NonNls public static final String EXPORT_ONLY_VALUE = "javascript.element.is.export.only";

  /**
   * The five keys that mean the element exists but is not visible from the reference, whether
   * through language access modifiers or JSDoc private and protected tags.
   */
  public static final String[] INSUFFICIENT_VISIBILITY_PROBLEM_KEYS = {
    ELEMENT_IS_NOT_ACCESSIBLE,
    PRIVATE_MEMBER_IS_NOT_ACCESSIBLE,
    PROTECTED_MEMBER_IS_NOT_ACCESSIBLE,
    JS_PRIVATE_MEMBER_IS_NOT_ACCESSIBLE,
    JS_PROTECTED_MEMBER_IS_NOT_ACCESSIBLE
  };

  @NonNls public static final String STATIC_MEMBER_INACCESSIBLE =  "javascript.static.member.is.not.accessible.message";
  @NonNls public static final String INSTANCE_MEMBER_INACCESSIBLE = "javascript.instance.member.is.not.accessible.message";

  @NonNls public static final String ARGUMENT_TYPES_MISMATCH =  "javascript.argument.types.mismatch";

  private final PsiElement myFunction;
  private final JSImportStatement myImportUsed;

  /**
   * Mutable through setValid. Null means valid, the marker constant means invalid without a
   * message, and any other value is a bundle key.
   */
  private String myResolveProblemKey;
  private final boolean myES6ImportWasUsed;

  public JSResolveResult(PsiElement function) {
    this(function, true);
  }

  @Deprecated
  public JSResolveResult(PsiElement function, boolean validResult) {
    this(function, null, validResult);
  }

  @Deprecated
  public JSResolveResult(PsiElement function,
                         final JSImportStatement importUsed,
                         boolean validResult) {
    // The boolean constructors map true to a null key and false to the generic marker, so they can
    // never attach a specific message.
    this(function, importUsed, validResult ? null : UNDEFINED_RESOLVE_PROBLEM);
  }

  public JSResolveResult(PsiElement function,
                         final JSImportStatement importUsed,
                         @PropertyKey(resourceBundle = "com.intellij.lang.javascript.JavaScriptBundle") String resolveProblemKey) {
    this(function, importUsed, resolveProblemKey, false);
  }

  public JSResolveResult(PsiElement function,
                         final JSImportStatement importUsed,
                         @PropertyKey(resourceBundle = "com.intellij.lang.javascript.JavaScriptBundle") String resolveProblemKey,
                         boolean es6ImportWasUsed) {
    myFunction = function;
    myResolveProblemKey = resolveProblemKey;
    myImportUsed = importUsed;
    myES6ImportWasUsed = es6ImportWasUsed;
  }

  public PsiElement getElement() {
    return myFunction;
  }

  public boolean isValidResult() {
    return myResolveProblemKey == null;
  }

  /**
   * setValid(true) clears any specific key; setValid(false) replaces it with the generic marker,
   * so a key such as PROPERTY_IS_READ_ONLY is lost.
   */
  public void setValid(boolean b) {
    myResolveProblemKey = b ? null : UNDEFINED_RESOLVE_PROBLEM;
  }

  public JSImportStatement getImportUsed() {
    return myImportUsed;
  }

  @Nullable
  public String getResolveProblemKey() {
    // Compares references, not contents: the marker as stored by the constructors and setValid
    // reads back as null, so an invalid result with no specific message reports no key.
    return myResolveProblemKey != UNDEFINED_RESOLVE_PROBLEM ? myResolveProblemKey : null;
  }

  public boolean wasES6ImportUsed() {
    return myES6ImportWasUsed;
  }

  @NotNull
  public static Collection<PsiElement> toElements(@NotNull ResolveResult[] results) {
    // Empty input returns ContainerUtil's empty list rather than allocating a new one.
    if (results.length == 0) return ContainerUtil.emptyList();

    ArrayList<PsiElement> psiElements = ContainerUtil.newArrayList();
    for (ResolveResult r : results) {
      // Invalid results and null elements are dropped, and the rest keep their input order: three
      // results, one invalid, give two elements.
      if (r.isValidResult()) {
        PsiElement e = r.getElement();
        if (e != null) psiElements.add(e);
      }
    }
    return psiElements;
  }
}
