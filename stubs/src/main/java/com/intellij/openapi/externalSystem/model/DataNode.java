// Stand-in for the host: a node of an imported project model.
package com.intellij.openapi.externalSystem.model;

public class DataNode<T> {
}
