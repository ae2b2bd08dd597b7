// Stand-in for the host: an H2 index.
package com.intellij.database.model.h2;

import com.intellij.database.model.basic.*;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface H2Index extends BasicIndex {
}
