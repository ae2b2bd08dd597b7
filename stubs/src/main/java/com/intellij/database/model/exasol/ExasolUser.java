// Stand-in for the host: an Exasol user.
package com.intellij.database.model.exasol;

import com.intellij.database.model.basic.*;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface ExasolUser extends BasicNamedElement {
}
