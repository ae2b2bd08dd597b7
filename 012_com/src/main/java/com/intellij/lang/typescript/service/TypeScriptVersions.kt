/*
 * Named TypeScript versions with their version text; BUNDLED carries the text "bundled" instead of
 * a number.
 */
package com.intellij.lang.typescript.service

enum class TypeScriptVersions(private val myTextVersion: String) {
  BUNDLED("bundled"),
  TS20("2.0.0"),
  TS25("2.5.0"),
  TS28("2.8.0"),
  TS36("3.6.0"),
  TS44("4.4.0"),
  TS50("5.0.0"),
  TS51("5.1.0"),
  TS53("5.3.0"),
  TS59("5.9.0");

  fun textVersion(): String {
    return myTextVersion
  }
}
