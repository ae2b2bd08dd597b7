// Stand-in for the host: a materialized view.
package com.intellij.database.model.basic;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface BasicMatView extends BasicTableOrView, BasicSourceAware {
}
