// Stand-in for the host: the Spring Web Flow plug-in's kinds of diagram edges.
package com.intellij.spring.webflow.diagram.beans;

public enum WebflowEdgeType {TO, GLOBAL_TO, ON_EXCEPTION, THEN, ELSE, EVENT, SUBFLOW, PARENT}
