/*
 * Represents one candidate from resolving a JavaScript, TypeScript or ActionScript reference: the
 * target element plus an optional JSResolveStatus that carries the import it came through, a
 * problem message key and a generic type substitutor. A null status means a valid result with no
 * import and no substitutor. The constructors and setValid turn an all-null status into null, so
 * both forms behave the same. Static helpers turn ResolveResult arrays into element lists and
 * back, and validity decides which elements survive. The shared TOO_MANY_CANDIDATES array marks an
 * ambiguous resolve and is recognised only by identity.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclarationPart;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.ecmal4.JSImportStatement;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.PropertyKey;

public class JSResolveResult implements ResolveResult {
  @NonNls public static final String QUALIFIED_NAME_IS_NOT_IMPORTED = "javascript.qualified.name.is.not.imported.message";
  @SuppressWarnings("WeakerAccess")
  @NonNls public static final String ELEMENT_IS_NOT_ACCESSIBLE = "javascript.element.is.not.accessible.message";
  @NonNls public static final String PROTECTED_MEMBER_IS_NOT_ACCESSIBLE = "javascript.protected.member.is.not.accessible.message";
  @NonNls public static final String MEMBER_FROM_UNOPENED_NAMESPACE = "javascript.member.from.unopened.namespace.message";
  @NonNls public static final String PROPERTY_IS_READ_ONLY = "javascript.property.is.read.only.message";
  @NonNls public static final String PROPERTY_IS_WRITE_ONLY = "javascript.property.is.write.only.message";
  @NonNls public static final String PRIVATE_MEMBER_IS_NOT_ACCESSIBLE = "javascript.private.member.is.not.accessible.message";
  @NonNls public static final String JS_PRIVATE_MEMBER_IS_NOT_ACCESSIBLE = "javascript.jsdoc.private.member.is.not.accessible.message";
  @NonNls public static final String JS_PROTECTED_MEMBER_IS_NOT_ACCESSIBLE = "javascript.jsdoc.protected.member.is.not.accessible.message";
  @NonNls public static final String JS_NEED_TO_BE_EXPORTED = "javascript.element.need.to.be.exported";
  @NonNls public static final String JS_DEFAULT_INSTEAD_NAMED = "javascript.element.default.instead.named";
  @NonNls public static final String JS_NEED_TO_BE_IMPORTED = "javascript.element.need.to.be.imported";
  @NonNls public static final String TS_NEED_TO_BE_INCLUDED_TO_CONFIG = "javascript.element.need.to.be.included.to.config";

  /**
   * Only these five keys count as visibility problems. The static, instance, import and export
   * keys are not in this group.
   */
  public static final String[] INSUFFICIENT_VISIBILITY_PROBLEM_KEYS = {
    ELEMENT_IS_NOT_ACCESSIBLE,
    PRIVATE_MEMBER_IS_NOT_ACCESSIBLE,
    PROTECTED_MEMBER_IS_NOT_ACCESSIBLE,
    JS_PRIVATE_MEMBER_IS_NOT_ACCESSIBLE,
    JS_PROTECTED_MEMBER_IS_NOT_ACCESSIBLE};
  @NonNls public static final String STATIC_MEMBER_INACCESSIBLE = "javascript.static.member.is.not.accessible.message";
  @NonNls public static final String INSTANCE_MEMBER_INACCESSIBLE = "javascript.instance.member.is.not.accessible.message";
  @NonNls public static final String ARGUMENT_TYPES_MISMATCH = "javascript.argument.types.mismatch";

  /**
   * The single entry has a null element and a null status, so isValidResult reports it valid.
   * Callers must test it with isTooManyCandidatesResult, because an equal but separately built
   * array does not match.
   */
  public static final ResolveResult[] TOO_MANY_CANDIDATES = new ResolveResult[]{new JSResolveResult(null)};

  /** Whether the results are the shared ambiguous-resolve sentinel (compared by identity). */
  public static boolean isTooManyCandidatesResult(ResolveResult[] results) {
    return results == TOO_MANY_CANDIDATES;
  }

  public static final Key<JSElement> IMPORT_KEY = Key.create("import.key");

  public static final Key<JSTypeSubstitutor> GENERICS = Key.create("ts.generics.resolve.state");

  @Nullable
  private final PsiElement myElement;
  @Nullable
  private JSResolveStatus myStatus;

  public JSResolveResult(@Nullable PsiElement element) {
    this(element, null, null);
  }

  public JSResolveResult(@Nullable PsiElement element,
                         @Nullable JSElement importUsed,
                         @Nullable @PropertyKey(resourceBundle = "messages.JavaScriptBundle") String resolveProblemKey) {
    // A status is created only when there is an import or a problem key. For example, (el, null,
    // null) gives a null status, the same as the one-argument constructor.
    this(element, importUsed == null && resolveProblemKey == null ? null : new JSResolveStatus(importUsed, resolveProblemKey, null));
  }

  public JSResolveResult(@Nullable PsiElement element,
                         @Nullable JSResolveStatus status) {
    myElement = element;
    myStatus = status;
  }

  @Override
  @Nullable
  public PsiElement getElement() {
    return myElement;
  }

  @Nullable
  public JSTypeSubstitutor getTypeSubstitutor() {
    return  myStatus != null ? myStatus.getSubstitutor() : null;
  }

  @Override
  public boolean isValidResult() {
    // An import or a substitutor alone does not make a result invalid. Only a non-null problem key
    // does.
    return myStatus == null || myStatus.myResolveProblem == null;
  }

  @Nullable
  public JSImportStatement getActionScriptImport() {
    final JSElement element = getImportElement();
    return element instanceof JSImportStatement ? (JSImportStatement)element : null;
  }

  /** The ActionScript import the result came through, or null. */
  @Nullable
  public JSImportStatement getImportUsed() {
    return getActionScriptImport();
  }

  /** Marks the result valid (its problem dropped) or invalid (an unspecified problem), keeping its import and substitutor. */
  public void setValid(boolean valid) {
    JSElement importUsed = getImportElement();
    JSTypeSubstitutor substitutor = getTypeSubstitutor();
    // Any non-null problem makes isValidResult false. This text is used because the caller gives
    // no specific key.
    String problem = valid ? null : "*Undefined resolve problem!*";
    // Example: calling setValid(true) on a result that holds only a problem key leaves a null
    // status, so getResolveProblemKey then returns null.
    myStatus = importUsed == null && problem == null && substitutor == null ? null : new JSResolveStatus(importUsed, problem, substitutor);
  }

  @Nullable
  public JSResolveStatus getStatus() {
    return myStatus;
  }

  @Nullable
  private JSElement getImportElement() {
    return myStatus == null ? null : myStatus.myImportUsed;
  }

  @Nullable
  public ES6ImportExportDeclarationPart getES6Import() {
    final JSElement element = getImportElement();
    return element instanceof ES6ImportExportDeclarationPart ? (ES6ImportExportDeclarationPart)element : null;
  }

  @Nullable
  public String getResolveProblemKey() {
    return myStatus != null ? myStatus.myResolveProblem : null;
  }

  @Nullable
  public static PsiElement resolveAny(@NotNull ResolveResult[] results) {
    // Returns the first element that is both valid and non-null. For [invalid a, valid b] it
    // returns b.
    for (ResolveResult result : results) {
      final PsiElement element = result.getElement();
      if (result.isValidResult() && element != null) {
        return element;
      }
    }
    // If no element qualifies, it falls back to the first result's element, even when that result
    // is invalid or its element is null. For [invalid a] it returns a, and for an empty array it
    // returns null.
    return results.length > 0 ? results[0].getElement() : null;
  }

  @Nullable
  public static PsiElement resolve(@NotNull ResolveResult[] results) {
    // A result comes back only when there is exactly one candidate and it is valid. Two valid
    // candidates give null, and so does TOO_MANY_CANDIDATES, because its element is null.
    return results.length == 1 && results[0].isValidResult() ? results[0].getElement() : null;
  }

  @NotNull
  public static List<PsiElement> toElements(@Nullable ResolveResult[] results, boolean ignoreInvalid) {
    // A null or empty input gives the shared empty list. Any other input gets a new list, which
    // may still end up empty.
    if (results == null || results.length == 0) return ContainerUtil.emptyList();
    ArrayList<PsiElement> psiElements = ContainerUtil.newArrayListWithCapacity(results.length);
    for (ResolveResult result : results) {
      if (!ignoreInvalid || result.isValidResult()) {
        final PsiElement element = result.getElement();
        // A null element is always dropped, even when ignoreInvalid is false and the result itself
        // would be kept.
        if (element != null) psiElements.add(element);
      }
    }
    return psiElements;
  }

  @NotNull
  public static List<PsiElement> toElements(@Nullable ResolveResult[] results) {
    return toElements(results, true);
  }

  /** The elements the reference resolves to (valid results only). */
  @NotNull
  public static List<PsiElement> resolveReference(@NotNull com.intellij.psi.PsiPolyVariantReference reference) {
    // The call passes false to multiResolve and keeps only valid, non-null elements.
    return toElements(reference.multiResolve(false));
  }

  /** One valid result for each element, in order. */
  @NotNull
  public static ResolveResult[] toResolveResults(@NotNull java.util.Collection<? extends PsiElement> elements) {
    ResolveResult[] results = new ResolveResult[elements.size()];
    int i = 0;
    for (PsiElement element : elements) {
      results[i++] = new JSResolveResult(element);
    }
    return results;
  }

  @NotNull
  public static ResolveResult[] transformElements(@NotNull ResolveResult[] oldResults,
                                                  @NotNull Function<PsiElement, PsiElement> transform) {
    ResolveResult[] newResults = new ResolveResult[oldResults.length];
    for (int i = 0; i < oldResults.length; i++) {
      // Every old result must be a JSResolveResult, or the cast throws ClassCastException. The new
      // result holds the same status object, so the import, problem key and substitutor carry over
      // unchanged. The transform may receive a null element.
      newResults[i] = new JSResolveResult(transform.apply(oldResults[i].getElement()),
                                          ((JSResolveResult)oldResults[i]).getStatus());
    }
    return newResults;
  }

  @Override
  public String toString() {
    // The substitutor is left out of this text.
    return "JSResolveResult{" +
           "myElement=" + myElement +
           ", myImportUsed=" + getImportElement() +
           ", myResolveProblemKey='" + getResolveProblemKey() + '\'' +
           '}';
  }

  public JSResolveResult copyWithImport(@Nullable JSElement importEl) {
    // Returns this same instance rather than a copy when there is no import to attach.
    if (importEl == null) return this;
    if (myStatus == null) return new JSResolveResult(getElement(), importEl, null);
    // Only the import is replaced; the problem key and the substitutor are kept from the existing
    // status.
    final JSResolveStatus status = new JSResolveStatus(importEl, myStatus.myResolveProblem, myStatus.getSubstitutor());
    return new JSResolveResult(getElement(), status);
  }
}
