package mailInput;

import java.io.Serializable;

/**
 * Ein Schlüsselwort: der Text zwischen 'from' und 'to' wird unter 'key' im Alarm gespeichert.
 */
class SchluesselwortMailInput implements Serializable {
  private static final long serialVersionUID = 1L;

  final String from;
  final String to;
  final String key;

  SchluesselwortMailInput(String from, String to, String key) {
    this.from = from;
    this.to = to;
    this.key = key;
  }
}
