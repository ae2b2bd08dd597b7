package com.intellij.lang.javascript.psi.types;

import com.intellij.json.psi.JsonElement;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonValue;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/** The type of a JSON object: a record with one property per key, nested objects typed alike, other values untyped. */
public final class JsonObjectType {
  private JsonObjectType() {
  }

  /** The record type of the object a JSON file, property or value holds; null when it holds no object. */
  public static @Nullable JSType createJsonObjectType(@NotNull JsonElement element, @Nullable PsiElement place) {
    JsonValue value = element instanceof JsonFile ? ((JsonFile)element).getTopLevelValue()
                      : element instanceof JsonProperty ? ((JsonProperty)element).getValue()
                      : element instanceof JsonValue ? (JsonValue)element : null;
    if (!(value instanceof JsonObject)) return null;
    List<JSRecordType.TypeMember> members = new ArrayList<>();
    for (JsonProperty property : ((JsonObject)value).getPropertyList()) {
      String name = property.getName();
      if (name == null) continue;
      members.add(new JSRecordTypeImpl.PropertySignatureImpl(name, createJsonObjectType(property, place), false, false, property));
    }
    return new JSSimpleRecordTypeImpl(JSTypeSourceFactory.createTypeSource(element, true), members);
  }
}
