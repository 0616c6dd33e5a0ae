// Stellvertreter: steht für ein Einstellungselement der Oberfläche des Alarmservers (nicht in diesem Repository).
package server.guielements;

public class Label extends GUIElement {
  private static final long serialVersionUID = 1L;

  public Label(String name, String description, int position) {
    super(name, description, position);
  }
}
