// Stand-in for the host: a JSON true or false literal.
package com.intellij.json.psi;

public interface JsonBooleanLiteral extends JsonValue {
  boolean getValue();
}
