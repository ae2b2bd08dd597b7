// Stand-in for the host: a Derby synonym.
package com.intellij.database.model.derby;

import com.intellij.database.model.basic.*;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface DerbySynonym extends BasicSynonym {
}
