// Stand-in for the host: a Redshift user.
package com.intellij.database.model.redshift;

import com.intellij.database.model.basic.*;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface RedshiftUser extends BasicMajorObject {
}
