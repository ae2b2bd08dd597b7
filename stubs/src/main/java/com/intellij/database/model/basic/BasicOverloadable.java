// Stand-in for the host: a model object that may share its name with siblings (routines).
package com.intellij.database.model.basic;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface BasicOverloadable extends BasicNamedElement {
}
