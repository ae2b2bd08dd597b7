// Stand-in for the host: listens to DOM model changes.
package com.intellij.util.xml;

import com.intellij.util.xml.events.DomEvent;

public abstract class DomEventListener {
  public void eventOccured(DomEvent event) {
  }
}
