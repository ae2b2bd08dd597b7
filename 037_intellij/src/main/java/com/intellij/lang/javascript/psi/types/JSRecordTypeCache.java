/*
 * Caches record (member structure) types keyed by resolved type id. A lookup hits the map first;
 * on a miss the record type is built and stored with putIfAbsent, so concurrent builders end up
 * sharing one stored value. Building either takes a different substituted type's record type, or
 * resolves the type's declaring elements and parses them, under a recursion guard keyed by type
 * id.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSResolvedTypeId;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.resolve.JSImportHandlingUtil;
import com.intellij.lang.javascript.psi.types.primitives.JSObjectType;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.RecursionManager;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.concurrent.ConcurrentMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSRecordTypeCache {
  @NotNull
  private final ConcurrentMap<JSResolvedTypeId, JSRecordType> myCache = ContainerUtil.createConcurrentWeakMap();

  @NotNull
  public JSRecordType buildRecordType(@NotNull JSType type, @NotNull PsiElement context) {
    JSResolvedTypeId typeId = type.getResolvedTypeId();
    JSRecordType result = myCache.get(typeId);
    if (result != null) return result;

    JSRecordType newType = buildRecordTypeNoCache(type, context);
    // Null is returned when the recursion guard blocks a nested build for the same id; it is not
    // cached, so a later call tries again.
    if (newType == null) {
      return JSTypeCastUtil.NO_RECORD_TYPE;
    }
    else {
      // If another thread stored a value first, that value is returned and the one just built is
      // dropped.
      JSRecordType stored = myCache.putIfAbsent(typeId, newType);
      return stored == null ? newType : stored;
    }
  }

  @Nullable
  private static JSRecordType buildRecordTypeNoCache(@NotNull JSType type, @NotNull PsiElement element) {
    JSResolvedTypeId typeId = type.getResolvedTypeId();
    // The false argument turns off memoization inside RecursionManager, and a re-entrant build for
    // the same id yields null.
    return RecursionManager.<JSRecordType>doPreventingRecursion(typeId, false, () -> {
      JSType substituted = type.substitute();
      ProgressManager.checkCanceled();

      // When substitution yields a different object, its own asRecordType is used.
      if (substituted != type) {
        return substituted.asRecordType();
      }
      else {
        Collection<? extends PsiElement> tsElements = resolveElementsForRecordType(type, element);
        // Plain JavaScript types with no resolved elements, and any JSObjectType, get the empty
        // NO_RECORD_TYPE instead of being parsed.
        if (type.isJavaScript() && (tsElements.isEmpty() || type instanceof JSObjectType)) {
          return JSTypeCastUtil.NO_RECORD_TYPE;
        }

        return TypeScriptTypeParser.buildResolvedType(tsElements, type);
      }
    });
  }

  @NotNull
  private static Collection<? extends PsiElement> resolveElementsForRecordType(@NotNull JSType type, @NotNull PsiElement element) {
    return JSImportHandlingUtil.resolveElementsByType(type, element);
  }
}
