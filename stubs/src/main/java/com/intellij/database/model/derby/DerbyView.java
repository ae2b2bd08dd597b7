// Stand-in for the host: a Derby view.
package com.intellij.database.model.derby;

import com.intellij.database.model.basic.*;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface DerbyView extends BasicView {
}
