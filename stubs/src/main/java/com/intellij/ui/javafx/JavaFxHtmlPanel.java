// Stand-in for the host: a Swing panel that shows a JavaFX web view (the host starts JavaFX; this one never does).
package com.intellij.ui.javafx;

import com.intellij.openapi.Disposable;
import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JavaFxHtmlPanel implements Disposable {
  protected @Nullable JFXPanel myPanel;
  private @Nullable WebView myWebView;

  /** The web view, made on first call (on the JavaFX thread); its engine is handed to {@link #registerListeners}. */
  protected @NotNull WebView getWebViewGuaranteed() {
    if (myWebView == null) {
      myWebView = new WebView();
      registerListeners(myWebView.getEngine());
    }
    return myWebView;
  }

  protected void registerListeners(@NotNull WebEngine engine) {
  }

  /** Runs the runnable on the JavaFX thread once JavaFX is running; dropped while it is not. */
  protected void runInPlatformWhenAvailable(@NotNull Runnable runnable) {
    try {
      Platform.runLater(runnable);
    }
    catch (IllegalStateException notStarted) {
      // JavaFX is not running here
    }
  }

  @Override
  public void dispose() {
  }
}
