// Stellvertreter: ein kurzes Beispiel, das den Teil des Alarmservers übernimmt, der das Plugin startet
// (der Alarmserver selbst ist nicht in diesem Repository).
package server;

import java.util.Arrays;
import java.util.Map;

import org.apache.log4j.BasicConfigurator;

import mailInput.MailInput;
import server.guielements.GUIElement;

public class BeispielServer {

  /**
   * Aufruf: server benutzer passwort absender [einheiten [schlüsselwortzeile ...]]
   */
  public static void main(String[] args) throws InterruptedException {
    if (args.length < 4) {
      System.err.println("Aufruf: BeispielServer <server> <benutzer> <passwort> <absender> [<einheiten> [<schlüsselwortzeile> ...]]");
      System.exit(2);
    }
    BasicConfigurator.configure();

    MailInput input = new MailInput(alarmData -> System.out.println("ALARM " + alarmData.getData()));
    input.buildGUI();
    Map<String, GUIElement> inputData = input.getInputData();
    inputData.get("activ").setValue(true);
    inputData.get("server").setValue(args[0]);
    inputData.get("username").setValue(args[1]);
    inputData.get("password").setValue(args[2]);
    inputData.get("from").setValue(args[3]);
    if (args.length > 4) {
      inputData.get("fallback").setValue(args[4]);
      inputData.get("keywords").setValue(String.join("\n", Arrays.asList(args).subList(5, args.length)));
    }
    input.setNewParameters();

    input.start();
    input.join();
  }
}
