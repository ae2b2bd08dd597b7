// Stand-in for the host: the libraries a framework needs.
package com.intellij.spring.model.actions.patterns.frameworks.ui;

public class LibrariesInfo {
}
