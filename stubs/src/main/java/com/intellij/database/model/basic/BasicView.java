// Stand-in for the host: a view.
package com.intellij.database.model.basic;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface BasicView extends BasicTableOrView, BasicSourceAware {
}
