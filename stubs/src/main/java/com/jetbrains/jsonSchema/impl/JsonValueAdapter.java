// Stand-in for the host: a language's value seen as a JSON value by the JSON schema engine.
package com.jetbrains.jsonSchema.impl;

public interface JsonValueAdapter {
}
