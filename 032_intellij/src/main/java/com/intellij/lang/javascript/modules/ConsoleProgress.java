/*
 * Shows a spinning text cursor at the end of a console while its process runs. A listener on the
 * process handler calls start() when the process starts and stop() when it terminates. start()
 * sets up an alarm on the Swing thread that, every DELAY_MILLIS, removes the last spinner
 * character and appends the next one. stop() cancels the alarm and removes the last character.
 * myCounter and myPrevOffset carry the spinner's state from one tick to the next.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.Alarm;

import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConsoleProgress {
  private static long DELAY_MILLIS = 100;

  private final ConsoleViewImpl myConsoleView;
  /**
   * Holds the single alarm. compareAndSet in start() lets only the first call install one, and
   * stop() reads it to cancel.
   */
  private final AtomicReference<Alarm> myAlarmRef = new AtomicReference<Alarm>();
  private int myCounter = 0;
  /**
   * Document offset of the last spinner character inserted, or -1 when there is none to remove.
   */
  private int myPrevOffset = -1;

  public ConsoleProgress(@NotNull ConsoleViewImpl consoleView, @NotNull ProcessHandler processHandler) {
    myConsoleView = consoleView;

    // The listener is added only while the process is alive, so a spinner built for a finished
    // process never starts.
    if (!processHandler.isProcessTerminated()) {
      processHandler.addProcessListener(new ProcessAdapter() {
        @Override
        public void startNotified(ProcessEvent event) {
          start();
        }

        @Override
        public void processTerminated(ProcessEvent event) {
          stop();
        }
      });
    }
  }

  /**
   * Returns null for any other ConsoleView implementation, because the spinner needs the
   * ConsoleViewImpl editor.
   */
  @Nullable
  public static ConsoleProgress install(@NotNull ConsoleView consoleView, @NotNull ProcessHandler processHandler) {
    if (consoleView instanceof ConsoleViewImpl) {
      ConsoleViewImpl consoleViewImpl = (ConsoleViewImpl)consoleView;
      return new ConsoleProgress(consoleViewImpl, processHandler);
    }

    return null;
  }

  /**
   * Advances before reading, so the first character shown is '\\' (counter 1), then '|', '/', '-',
   * and so on.
   */
  private char nextChar() {
    myCounter++;
    return getCurrentChar();
  }

  private char getCurrentChar() {
    // Must match the character last inserted, which undoPrevInsert relies on to recognise it.
    return "-\\|/".charAt(myCounter % 4);
  }

  private void start() {
    final Alarm alarm = new Alarm(Alarm.ThreadToUse.SWING_THREAD);
    // A second start() call loses the race, so its alarm is disposed at once.
    if (!myAlarmRef.compareAndSet(null, alarm)) {
      Disposer.dispose(alarm);
      return;
    }
    alarm.addRequest(new Runnable() {
      @Override
      public void run() {
        ApplicationManager.getApplication().runWriteAction(new Runnable() {
          @Override
          public void run() {
            Document document = getDocument();
            if (document != null) {
              // The old character is removed before the end offset is read, so the new one takes
              // its place.
              undoPrevInsert(document);

              int offset = document.getTextLength();
              final char ch = nextChar();
              document.insertString(offset, Character.toString(ch));
              myPrevOffset = offset;
            }
          }
        });
        
        // Each tick reschedules itself, which keeps the animation running until stop() cancels all
        // requests. ModalityState.any() lets ticks run even while a modal dialog is open.
        alarm.addRequest(this, DELAY_MILLIS, ModalityState.any());
      }
    }, DELAY_MILLIS, ModalityState.any());
  }

  @Nullable
  private Document getDocument() {
    Editor editor = myConsoleView.getEditor();
    return editor != null? editor.getDocument() : null;
  }

  private void undoPrevInsert(@NotNull Document doc) {
    CharSequence text = doc.getCharsSequence();    
    
    // Deletes only when the offset is still inside the text and still holds the current spinner
    // character, so console output written since then is not removed.
    if (myPrevOffset >= 0 && myPrevOffset < text.length()) {
      char ch = text.charAt(myPrevOffset);
      if (ch == getCurrentChar()) {
        doc.deleteString(myPrevOffset, myPrevOffset + 1);
      }
    }
    
    myPrevOffset = -1;
  }

  private void stop() {
    ApplicationManager.getApplication().invokeLater(new Runnable() {
      @Override
      public void run() {
        Alarm alarm = myAlarmRef.get();
        if (alarm != null) {
          alarm.cancelAllRequests();
          Disposer.dispose(alarm);
        }

        ApplicationManager.getApplication().runWriteAction(new Runnable() {
          @Override
          public void run() {
            Document doc = getDocument();
            if (doc != null) {
              undoPrevInsert(doc);
            }
          }
        }); 
      }
    }, ModalityState.any());
  }
}
