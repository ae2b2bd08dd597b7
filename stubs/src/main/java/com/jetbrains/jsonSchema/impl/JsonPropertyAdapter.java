// Stand-in for the host: a language's property seen as a JSON property by the JSON schema engine.
package com.jetbrains.jsonSchema.impl;

public interface JsonPropertyAdapter {
}
