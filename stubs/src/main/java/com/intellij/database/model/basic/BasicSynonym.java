// Stand-in for the host: a synonym.
package com.intellij.database.model.basic;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface BasicSynonym extends BasicSchemaObject {
}
