// Stand-in for the host: a Sybase view.
package com.intellij.database.model.sybase;

import com.intellij.database.model.basic.*;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface SybaseView extends BasicView {
}
