// Stand-in for the host: an SQLite view.
package com.intellij.database.model.sqlite;

import com.intellij.database.model.basic.*;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface SqliteView extends BasicView {
}
