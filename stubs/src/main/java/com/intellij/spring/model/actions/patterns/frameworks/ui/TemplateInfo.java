// Stand-in for the host: a configuration template of a framework.
package com.intellij.spring.model.actions.patterns.frameworks.ui;

public class TemplateInfo {
}
