// Stand-in for the host: a JSON value (object, array, literal).
package com.intellij.json.psi;

public interface JsonValue extends JsonElement {
}
