package com.intellij.spring.ws.jam;

import com.intellij.jam.JamSimpleReferenceConverter;
import com.intellij.jam.JamStringAttributeElement;

import org.jetbrains.annotations.Nullable;

/**
 * Converter of the output action URI of an addressing annotation; the URI stays a string.
 */
public class ActionOutputReferenceConverter extends JamSimpleReferenceConverter<String> {
  @Override
  public String fromString(@Nullable String s, JamStringAttributeElement<String> context) {
    return s;
  }
}
