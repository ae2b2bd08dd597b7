// Stand-in for the host: where a JSON schema comes from.
package com.jetbrains.jsonSchema.extension;

public enum SchemaType {
  embeddedSchema
}
