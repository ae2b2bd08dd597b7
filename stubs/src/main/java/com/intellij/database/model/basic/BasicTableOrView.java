// Stand-in for the host: a table or view.
package com.intellij.database.model.basic;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface BasicTableOrView extends BasicLikeTable {
}
