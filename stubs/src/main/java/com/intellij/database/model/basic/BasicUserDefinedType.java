// Stand-in for the host: a user-defined type (object, collection or table type) in a schema.
package com.intellij.database.model.basic;

import com.intellij.database.model.DasUserDefinedType;

@SuppressWarnings("unused")
public interface BasicUserDefinedType extends BasicSchemaObject, DasUserDefinedType {
}
