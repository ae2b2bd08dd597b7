// Stand-in for the host: told when the roots of a library that a plug-in adds change (on its topic).
package com.intellij.openapi.roots;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.messages.Topic;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;

@FunctionalInterface
public interface AdditionalLibraryRootsListener {
  Topic<AdditionalLibraryRootsListener> TOPIC = new Topic<>(AdditionalLibraryRootsListener.class);

  void libraryRootsChanged(@Nullable String presentableLibraryName,
                           @NotNull Collection<? extends VirtualFile> oldRoots,
                           @NotNull Collection<? extends VirtualFile> newRoots,
                           @NotNull String libraryNameForDebug);
}
