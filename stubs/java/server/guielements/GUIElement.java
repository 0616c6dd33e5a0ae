// Stellvertreter: steht für ein Einstellungselement der Oberfläche des Alarmservers (nicht in diesem Repository).
package server.guielements;

import java.io.Serializable;

public class GUIElement implements Serializable {
  private static final long serialVersionUID = 1L;

  private final String name;
  private final String description;
  private final int position;
  private Object value;

  public GUIElement(String name, String description, int position) {
    this.name = name;
    this.description = description;
    this.position = position;
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }
}
