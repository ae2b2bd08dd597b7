// Stand-in for the host: a template of the new-project wizard.
package com.intellij.platform;

public interface ProjectTemplate {
}
