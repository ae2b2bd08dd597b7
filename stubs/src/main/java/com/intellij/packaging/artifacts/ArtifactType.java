// Stand-in for the host: the kind of an artifact (war, ear, jar...).
package com.intellij.packaging.artifacts;

public class ArtifactType {
}
