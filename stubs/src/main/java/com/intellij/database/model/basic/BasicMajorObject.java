// Stand-in for the host: a model object scripted on its own (schema object, database, schema).
package com.intellij.database.model.basic;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface BasicMajorObject extends BasicNamedElement {
}
