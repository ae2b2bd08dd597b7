// Stand-in for the host: one problem found on a DOM element.
package com.intellij.util.xml.highlighting;

public interface DomElementProblemDescriptor {
}
