// Stand-in for the host: creates artifact layout elements (none here).
package com.intellij.packaging.elements;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.libraries.Library;
import com.intellij.packaging.artifacts.Artifact;

import java.util.Collections;
import java.util.List;

/**
 * Each method here returns null or an empty list, where the platform's factory builds elements.
 */
public class PackagingElementFactory {
  private static final PackagingElementFactory ourInstance = new PackagingElementFactory();

  public static PackagingElementFactory getInstance() {
    return ourInstance;
  }

  public PackagingElement<?> createArtifactElement(Artifact artifact, Project project) {
    return null;
  }

  public CompositePackagingElement<?> getOrCreateDirectory(CompositePackagingElement<?> parent, String relativePath) {
    return null;
  }

  public PackagingElement<?> createModuleOutput(Module module) {
    return null;
  }

  public PackagingElement<?> createDirectoryCopyWithParentDirectories(String filePath, String relativeOutputPath) {
    return null;
  }

  public List<? extends PackagingElement<?>> createLibraryElements(Library library) {
    return Collections.emptyList();
  }

  public CompositePackagingElement<?> createArchive(String archiveFileName) {
    return null;
  }
}
