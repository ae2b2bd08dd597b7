// Stand-in for the host: the Puppet plug-in's model of a Puppet module or environment in a project.
package com.intellij.lang.puppet.project;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;

public interface PuppetEntity<T> {
  @NotNull Collection<VirtualFile> getAllDependenciesRoots();
}
