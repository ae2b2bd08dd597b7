// Stand-in for the host: an artifact being edited.
package com.intellij.packaging.artifacts;

import com.intellij.packaging.elements.CompositePackagingElement;

public interface ModifiableArtifact extends Artifact {
  CompositePackagingElement<?> getRootElement();
}
