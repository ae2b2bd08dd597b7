// Stand-in for the host: a change of a DOM model.
package com.intellij.util.xml.events;

public interface DomEvent {
}
