/*
 * Lists the casing values that a template literal type span and its stub report.
 */
package com.intellij.lang.javascript.psi.ecma6;

public enum TypeScriptTemplateCasing {
  NONE,
  UPPERCASE,
  LOWERCASE,
  CAPITALIZE,
  UNCAPITALIZE
}
