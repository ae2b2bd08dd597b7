// Stand-in for the host: the Spring plug-in's model of an XML application context.
package com.intellij.spring.contexts.model;

public class XmlSpringModel extends SpringModel {
}
