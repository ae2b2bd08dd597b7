// Stand-in for the host: the semantic service of a project.
package com.intellij.semantic;

public class SemService {
}
