// Stellvertreter: steht für die Alarmdaten des Alarmservers (nicht in diesem Repository).
package server;

import java.util.Date;
import java.util.Hashtable;

public class AlarmData {
  private final Hashtable<String, String> data;
  private final Date date;

  public AlarmData(Hashtable<String, String> data, Date date) {
    this.data = data;
    this.date = date;
  }

  public Hashtable<String, String> getData() {
    return data;
  }

  public Date getDate() {
    return date;
  }
}
