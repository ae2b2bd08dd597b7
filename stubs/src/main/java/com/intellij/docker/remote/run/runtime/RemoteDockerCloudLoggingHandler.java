// Stand-in for the host: the terminal streams of a container the agent attached to (the agent writes what the container
// prints; readers block until it arrives or the stream ends; what is written to the terminal input the agent sends to the
// container's stdin).
package com.intellij.docker.remote.run.runtime;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;

public class RemoteDockerCloudLoggingHandler {
  private final Pipe myOutput = new Pipe();
  private final Pipe myStderr = new Pipe();
  private final Pipe myInput = new Pipe();
  private final CountDownLatch myTerminated = new CountDownLatch(1);

  public InputStream getTerminalOutput() {
    return myOutput;
  }

  public InputStream getStderr() {
    return myStderr;
  }

  public OutputStream getTerminalInput() {
    return myInput.mySink;
  }

  /** What is written to the terminal input, for the agent to send to the container's stdin; it ends once that is closed. */
  public InputStream getTerminalInputSource() {
    return myInput;
  }

  /** Where the agent writes the container's standard output. */
  public OutputStream getTerminalOutputSink() {
    return myOutput.mySink;
  }

  /** Where the agent writes the container's standard error. */
  public OutputStream getStderrSink() {
    return myStderr.mySink;
  }

  /** The container's streams ended: readers get the rest, then the end (the agent stops reading the terminal input). */
  public void terminated() {
    myOutput.close();
    myStderr.close();
    myInput.close();
    myTerminated.countDown();
  }

  public void wait4() {
    try {
      myTerminated.await();
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /** An unbounded pipe: writes never block, reads wait for bytes or the end. */
  private static final class Pipe extends InputStream {
    private final ByteArrayOutputStream myBuffer = new ByteArrayOutputStream();
    private int myRead;
    private boolean myClosed;

    private final OutputStream mySink = new OutputStream() {
      @Override
      public void write(int b) {
        write(new byte[]{(byte)b}, 0, 1);
      }

      @Override
      public void write(byte[] b, int off, int len) {
        synchronized (Pipe.this) {
          myBuffer.write(b, off, len);
          Pipe.this.notifyAll();
        }
      }

      @Override
      public void close() {
        Pipe.this.close();
      }
    };

    @Override
    public synchronized int read() {
      byte[] one = new byte[1];
      return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) {
      while (myRead == myBuffer.size() && !myClosed) {
        try {
          wait();
        }
        catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          return -1;
        }
      }
      if (myRead == myBuffer.size()) return -1;
      int count = Math.min(len, myBuffer.size() - myRead);
      System.arraycopy(myBuffer.toByteArray(), myRead, b, off, count);
      myRead += count;
      return count;
    }

    @Override
    public synchronized void close() {
      myClosed = true;
      notifyAll();
    }
  }
}
