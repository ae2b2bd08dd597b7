// Stand-in for the host: gives the modules of a project to configuration pages.
package com.intellij.openapi.roots.ui.configuration;

public interface ModulesProvider {
}
