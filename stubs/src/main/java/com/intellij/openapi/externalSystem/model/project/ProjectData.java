// Stand-in for the host: an imported project.
package com.intellij.openapi.externalSystem.model.project;

public class ProjectData {
}
