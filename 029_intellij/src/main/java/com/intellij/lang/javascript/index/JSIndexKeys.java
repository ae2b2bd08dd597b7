package com.intellij.lang.javascript.index;

import com.intellij.openapi.util.Key;

/**
 * Keys of the JavaScript indexing.
 */
public final class JSIndexKeys {
  /** Put on a file as FALSE while its stub is built without the framework indexing handlers. */
  public static final Key<Boolean> JS_FILE_STUB_BUILDER_ALLOW_HANDLERS = Key.create("js.file.stub.builder.allow.handlers");

  private JSIndexKeys() {
  }
}
