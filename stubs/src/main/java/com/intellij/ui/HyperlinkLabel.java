// Stand-in for the host: a label with a clickable link part.
package com.intellij.ui;

import javax.swing.JComponent;
import javax.swing.event.HyperlinkListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listeners never fire here; the platform one fires them on link clicks.
 */
public class HyperlinkLabel extends JComponent {
  private final List<HyperlinkListener> myListeners = new CopyOnWriteArrayList<>();
  private String myText;

  public HyperlinkLabel(String text) {
    myText = text;
  }

  public void setText(String text) {
    myText = text;
  }

  public String getText() {
    return myText;
  }

  public void setHyperlinkText(String beforeLinkText, String linkText, String afterLinkText) {
    myText = beforeLinkText + linkText + afterLinkText;
  }

  public void addHyperlinkListener(HyperlinkListener listener) {
    myListeners.add(listener);
  }
}
