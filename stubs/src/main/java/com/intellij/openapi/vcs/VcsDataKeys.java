// Stand-in for the host: data keys of version control views.
package com.intellij.openapi.vcs;

import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ChangeList;

public class VcsDataKeys {
  public static final DataKey<Change[]> CHANGES = DataKey.create("vcs.Change");
  public static final DataKey<ChangeList[]> CHANGE_LISTS = DataKey.create("vcs.ChangeList");
}
