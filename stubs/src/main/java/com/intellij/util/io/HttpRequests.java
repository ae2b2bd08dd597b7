// Stand-in for the host: HTTP requests over java.net. With the system property NPM_STAND_IN set to a
// package list file, requests to the npm website and registry go to NpmStandInServer on this machine.
package com.intellij.util.io;

import com.intellij.openapi.progress.ProgressIndicator;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

public final class HttpRequests {
  /** System property: path of the package list that NpmStandInServer serves in place of the npm website and registry. */
  public static final String NPM_STAND_IN = "http.stand-in.npm.packages";

  private static final String NPM_WEBSITE = "https://www.npmjs.com/";
  private static final String NPM_REGISTRY = "https://registry.npmjs.org/";

  private HttpRequests() {
  }

  public interface ConnectionTuner {
    void tune(@NotNull URLConnection connection) throws IOException;
  }

  public interface Request {
    @NotNull URLConnection getConnection() throws IOException;

    @NotNull InputStream getInputStream() throws IOException;

    @NotNull Reader getReader() throws IOException;

    @NotNull String readString(@Nullable ProgressIndicator indicator) throws IOException;

    /** Writes the response into the file (its folder is made) and gives the file. */
    @NotNull java.io.File saveToFile(@NotNull java.io.File file, @Nullable ProgressIndicator indicator) throws IOException;
  }

  /** The message of a failed request: the error's message, or the error itself when it has none. */
  public static @NotNull String createErrorMessage(@NotNull IOException e, @Nullable Request request, boolean includeHeaders) {
    return e.getMessage() != null ? e.getMessage() : e.toString();
  }

  public interface RequestProcessor<T> {
    T process(@NotNull Request request) throws IOException;
  }

  public static class HttpStatusException extends IOException {
    private final int myStatusCode;
    private final String myUrl;

    public HttpStatusException(@NotNull String message, int statusCode, @NotNull String url) {
      super(message);
      myStatusCode = statusCode;
      myUrl = url;
    }

    public int getStatusCode() {
      return myStatusCode;
    }

    public @NotNull String getUrl() {
      return myUrl;
    }
  }

  public static @NotNull RequestBuilder request(@NotNull String url) {
    return new Builder(redirect(url));
  }

  private static String redirect(String url) {
    String packageList = System.getProperty(NPM_STAND_IN);
    if (packageList == null) return url;
    if (url.startsWith(NPM_WEBSITE)) return NpmStandInServer.baseUrl(packageList) + "/www/" + url.substring(NPM_WEBSITE.length());
    if (url.startsWith(NPM_REGISTRY)) return NpmStandInServer.baseUrl(packageList) + "/registry/" + url.substring(NPM_REGISTRY.length());
    return url;
  }

  private static final class Builder extends RequestBuilder {
    private final String myUrl;
    private int myConnectTimeout;
    private int myReadTimeout;
    private ConnectionTuner myTuner;

    Builder(String url) {
      myUrl = url;
    }

    @Override
    public @NotNull RequestBuilder connectTimeout(int value) {
      myConnectTimeout = value;
      return this;
    }

    @Override
    public @NotNull RequestBuilder readTimeout(int value) {
      myReadTimeout = value;
      return this;
    }

    @Override
    public @NotNull RequestBuilder tuner(@Nullable ConnectionTuner tuner) {
      myTuner = tuner;
      return this;
    }

    @Override
    public <T> T connect(@NotNull RequestProcessor<T> processor) throws IOException {
      URLConnection connection = new URL(myUrl).openConnection();
      connection.setConnectTimeout(myConnectTimeout);
      connection.setReadTimeout(myReadTimeout);
      if (myTuner != null) myTuner.tune(connection);
      try {
        if (connection instanceof HttpURLConnection http && http.getResponseCode() >= 400) {
          throw new HttpStatusException("Request failed with status code " + http.getResponseCode(), http.getResponseCode(), myUrl);
        }
        return processor.process(new Request() {
          @Override
          public @NotNull URLConnection getConnection() {
            return connection;
          }

          @Override
          public @NotNull InputStream getInputStream() throws IOException {
            return connection.getInputStream();
          }

          @Override
          public @NotNull Reader getReader() throws IOException {
            return new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8);
          }

          @Override
          public @NotNull String readString(@Nullable ProgressIndicator indicator) throws IOException {
            return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
          }

          @Override
          public @NotNull java.io.File saveToFile(@NotNull java.io.File file, @Nullable ProgressIndicator indicator) throws IOException {
            java.io.File parent = file.getParentFile();
            if (parent != null) java.nio.file.Files.createDirectories(parent.toPath());
            try (InputStream stream = connection.getInputStream()) {
              java.nio.file.Files.copy(stream, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
            return file;
          }
        });
      }
      finally {
        if (connection instanceof HttpURLConnection http) http.disconnect();
      }
    }
  }
}
