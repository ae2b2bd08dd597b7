// Stand-in for the host: a value passed to the remote driver in a form it can bind.
package com.intellij.database.remote.jdbc;

import java.io.Serializable;
import java.util.Calendar;

public class JdbcInjection implements Serializable {
  public static class DateInjection extends JdbcInjection {
    public final Calendar calendar;
    public final Object date;

    public DateInjection(Calendar calendar, Object date) {
      this.calendar = calendar;
      this.date = date;
    }
  }
}
