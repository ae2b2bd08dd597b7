/*
 * Describes a TypeScript index signature member, such as [key: string]: T, through its key
 * parameter type, its value type and the element naming the key. getIndexSignatureKind works out
 * the key kind from the parameter type's source text. The empty array is shared and backs the
 * array factory.
 */
package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.util.ArrayFactory;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

public interface TypeScriptIndexSignature extends TypeScriptTypeMember {
  /**
   * Immutable set of the two key type names, "number" and "string".
   */
  Set<String> POSSIBLE_TYPES = ContainerUtil.immutableSet("number", "string");

  TypeScriptType getParameterType();

  TypeScriptType getType();

  @Nullable
  PsiElement getParameterNameElement();

  /** The type of the members this signature stands for. */
  @Nullable
  JSType getMemberType();

  /** The kind of key the signature takes, read from its parameter type: "string", "number", else unknown. */
  default com.intellij.lang.javascript.psi.JSRecordType.IndexSignatureKind getIndexSignatureKind() {
    TypeScriptType parameterType = getParameterType();
    // A missing parameter type gives null text, which falls through to UNKNOWN.
    String text = parameterType == null ? null : parameterType.getText();
    // Only the exact text matches, so any other spelling of the key type gives UNKNOWN. For
    // example, the text "number" gives NUMERIC.
    return "string".equals(text) ? com.intellij.lang.javascript.psi.JSRecordType.IndexSignatureKind.STRING
         : "number".equals(text) ? com.intellij.lang.javascript.psi.JSRecordType.IndexSignatureKind.NUMERIC
         : com.intellij.lang.javascript.psi.JSRecordType.IndexSignatureKind.UNKNOWN;
  }

  TypeScriptIndexSignature[] EMPTY_ARRAY = new TypeScriptIndexSignature[0];

  /**
   * A count of zero returns the shared EMPTY_ARRAY and does not allocate a new array.
   */
  ArrayFactory<TypeScriptIndexSignature> ARRAY_FACTORY =
    count -> count == 0 ? EMPTY_ARRAY : new TypeScriptIndexSignature[count];
}
