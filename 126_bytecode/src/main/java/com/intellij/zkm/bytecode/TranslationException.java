package com.intellij.zkm.bytecode;

/**
 * A stack trace could not be translated; the cause tells why.
 */
class TranslationException extends Exception {
  TranslationException(Throwable cause) {
    super(cause);
  }
}
