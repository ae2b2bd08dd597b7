// Stand-in for the host: a column of a table or view.
package com.intellij.database.model.basic;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface BasicTableOrViewColumn extends BasicLikeColumn {
}
