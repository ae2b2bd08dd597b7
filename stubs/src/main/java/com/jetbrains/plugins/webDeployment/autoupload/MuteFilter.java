// Stand-in for the host: the paths that auto-upload leaves alone while the program itself writes them.
package com.jetbrains.plugins.webDeployment.autoupload;

import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class MuteFilter {
  public abstract boolean isMuted(VirtualFile file);

  public abstract boolean isMuted(VirtualFile parent, String fileName);

  /** Mutes the files under the given roots. */
  public static MuteFilter create(Collection<VirtualFile> roots) {
    return new MuteFilter() {
      @Override
      public boolean isMuted(VirtualFile file) {
        for (VirtualFile root : roots) {
          if (VfsUtilCore.isAncestor(root, file, false)) return true;
        }
        return false;
      }

      @Override
      public boolean isMuted(VirtualFile parent, String fileName) {
        VirtualFile child = parent.findChild(fileName);
        return isMuted(parent) || child != null && isMuted(child);
      }
    };
  }

  /** Mutes the files the changes leave behind. */
  public static MuteFilter create(Change[] changes) {
    List<VirtualFile> files = new ArrayList<>();
    for (Change change : changes) {
      if (change.getAfterRevision() != null && change.getAfterRevision().getFile().getVirtualFile() != null) {
        files.add(change.getAfterRevision().getFile().getVirtualFile());
      }
    }
    return create(files);
  }
}
