// Stand-in for the host: a Sybase index.
package com.intellij.database.model.sybase;

import com.intellij.database.model.basic.*;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface SybaseIndex extends BasicIndex {
}
