// Stellvertreter: steht für die Basisklasse der Input-Plugins des Alarmservers (nicht in diesem Repository).
package server.input;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import server.IAlarmPool;
import server.guielements.GUIElement;

public abstract class AbstractInput extends Thread implements Serializable {
  private static final long serialVersionUID = 1L;

  protected transient IAlarmPool alarmPool;
  protected Map<String, GUIElement> inputData = new LinkedHashMap<String, GUIElement>();
  protected transient Logger logger;

  public AbstractInput(IAlarmPool alarmPool) {
    this.alarmPool = alarmPool;
  }

  /** Einstellungen des Plugins, wie der Server sie anzeigt und füllt. */
  public Map<String, GUIElement> getInputData() {
    return inputData;
  }
}
