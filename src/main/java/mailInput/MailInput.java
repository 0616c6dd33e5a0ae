/*
 * Watches one IMAP mailbox and turns each new mail from a permitted sender into alarms for the
 * alarm pool. buildGUI registers the settings in inputData, setNewParameters copies them into
 * fields and parses the sender and keyword lists, and run connects, registers a listener and then
 * blocks in the IDLE loop on the plugin's own thread. For each arrived mail the listener checks
 * the sender, takes the target units from the fallback setting or the subject, extracts and cleans
 * the body, builds one alarm per unit and flags the mail deleted. A timer reconnects a dropped
 * store, and stopInput ends the loop through the shared stopped flag.
 */
package mailInput;

import com.sun.mail.imap.IMAPFolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.event.MessageCountAdapter;
import javax.mail.event.MessageCountEvent;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

import server.AlarmData;
import server.IAlarmPool;
import server.guielements.Checkbox;
import server.guielements.GUIElement;
import server.guielements.Label;
import server.guielements.Password;
import server.guielements.Text;
import server.guielements.Textarea;
import server.input.AbstractInput;

public class MailInput extends AbstractInput {
  private static final long serialVersionUID = 1L;
  /**
   * Connection settings filled by setNewParameters from the GUI elements; run only reads them, so
   * they must be set before the thread starts.
   */
  private String mailserver = "";
  private String username = "";
  private String password = "";
  private String fold = "INBOX";

  private transient Timer timer;

  /**
   * Exact sender addresses; transient, so run rebuilds this list from validMails each time it
   * starts.
   */
  private transient List<InternetAddress> validMailsAsAddress = new ArrayList<InternetAddress>();

  /**
   * Sender entries as typed, kept serialisable; run splits them into exact addresses and "*@"
   * suffix entries.
   */
  private List<String> validMails = new ArrayList<String>();

  private boolean isSSL = true;

  private transient Store store;

  /**
   * Written by stopInput on another thread and polled by the IDLE loop, hence volatile.
   */
  private transient volatile boolean stopped = false;

  /**
   * Fixed unit list; when non-empty it replaces the mail subject as the alarm target.
   */
  private String fallback = "";

  private transient List<String> regexMailAdresses = new ArrayList<String>();

  /**
   * Boxed so that a null value can occur; newMessageAdded strips tags when it is true or null.
   */
  private Boolean isHTML = true;
  
  /**
   * Keyword extraction rules, rebuilt by setNewParameters and read by createData for each alarm.
   */
  private final List<SchluesselwortMailInput> keywords = new ArrayList<SchluesselwortMailInput>();

  /**
   * Erzeugt das Plugin als Daemon-Thread.
   * 
   * @param alarmPool
   */
  public MailInput(IAlarmPool alarmPool) {
    super(alarmPool);
    this.setName("Mail-Input");
    this.setDaemon(true);
  }

  /**
   * Erzeugt das Plugin; der Port wird nicht verwendet.
   * 
   * @param alarmPool
   * @param port
   */
  public MailInput(IAlarmPool alarmPool, int port) {
    // Unlike the other constructor this one does not mark the thread as a daemon.
    super(alarmPool);
    this.setName("Mail-Input");
  }

  /**
   * Verbindet sich mit dem Postfach und wartet per IMAP IDLE auf neue Nachrichten.
   */
  public void run() {
    // Only "activ" and "HTML" are read from inputData here; the other settings come from fields
    // that setNewParameters filled.
    boolean activ = (Boolean) inputData.get("activ").getValue();

    if (inputData.containsKey("HTML")) {
      this.isHTML = (Boolean) inputData.get("HTML").getValue();
    }

    // isSSL is reset to true here, so getStore below picks the "imaps" protocol.
    isSSL = true;
    // Ist das Plugin überhaupt aktiviert?
    if (!activ) {
      return;
    }

    // Loggerinitialisierung
    logger = Logger.getLogger(this.getClass());
    logger.info("Mail-Überwachung gestartet");

    // JavaMailProperties laden
    Properties props = new Properties();
	// imaps für IMAP über SSL
    props.setProperty("mail.imaps.host", mailserver);
    props.setProperty("mail.imaps.user", username);
    props.setProperty("mail.imaps.password", password);

    props.setProperty("mail.imaps.auth", "true");
    props.setProperty("mail.imaps.starttls.enable", "true");
    props.setProperty("mail.imaps.socketFactory.port", String.valueOf(993));
    props.setProperty("mail.imaps.socketFactory.class", "javax.net.ssl.SSLSocketFactory");

    props.setProperty("mail.imaps.socketFactory.fallback", "false");


    logger.debug("Create Authenticator");
    // Supplies the same credentials as the properties when the session asks for authentication.
    Authenticator auth = new Authenticator() {
      public PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(username, password);
      }
    };

    // Verbinde zum Mailserver
    logger.debug("Verbinde mit Postfach");
    Session session = Session.getInstance(props, auth);

    // Rebuilt on every start because both lists are transient; an entry "*@example.org" becomes
    // the suffix "@example.org", anything else must parse as an InternetAddress or is logged and
    // dropped.
    validMailsAsAddress = new ArrayList<InternetAddress>();
    regexMailAdresses = new ArrayList<String>();
    for (String s : validMails) {
      logger.debug("Überprüfe " + s + " als gültigen Absender.");
      try {
        if (s.startsWith("*@")) {
          regexMailAdresses.add(s.substring(1));
          logger.debug(s.substring(1) +" hinzugefügt als Regex-Absender");
        } else {
          validMailsAsAddress.add(new InternetAddress(s));
          logger.debug(s +" hinzugefügt als Absender");
        }
      } catch (AddressException e) {
        logger.warn("Ungültiges Mail-Format", e);
      }
    }


    // Aktuelles Postfach öffnen
    try {
      logger.info("Verbinde zu " + mailserver + "@" + username + "(imapSSL)... ");

      stopped = false;
      store = isSSL ? session.getStore("imaps") : session.getStore("imap");
      store.connect();
      logger.info("Verbindung erfolgreich hergestellt");

      // Postfach öffnen
      IMAPFolder folder = (IMAPFolder) store.getFolder(fold);

      // The listener is attached before the folder is opened; any exception from processing is
      // logged and swallowed here, so later arrivals are still handled.
      folder.addMessageCountListener(new MessageCountAdapter() {
        @Override
        public void messagesAdded(MessageCountEvent e) {
          logger.info("Neue Nachrichten sind eingetroffen");
          try {
            newMessageAdded(e);
          } catch (Exception e1) {
            logger.error(e1.getMessage(), e1);
          }
        }

      });

      // Write access is needed because newMessageAdded sets the DELETED flag on every processed
      // mail.
      folder.open(Folder.READ_WRITE);
      logger.debug("Ordner: Schreib/Lese Rechte erhalten");
      logger.debug(folder.getMessageCount() + " Nachrichten sind bereits im Postfach");
      logger.debug("Anzahl berechtiger Absender: " + validMailsAsAddress.size() + " und " + regexMailAdresses.size() + " Regex-Adressen");

      logger.debug("Postfach wird nun abgehört");

      // Starte Timer, der den Store 'aufrecht erhält'
      StoreTimerTask ttStore = new StoreTimerTask(store, logger, folder);
      timer = new Timer();
      // First check after 10 s, then every 15 minutes (15 * 60 * 1000 ms = 900000 ms).
      timer.schedule(ttStore, 10000L, 15 * 60 * 1000L);

      // Wartet auf neue Nachrichten
      IMAPIdleThread t = new IMAPIdleThread(folder);
      // run is called directly, not through a new thread, so this method blocks here until stopped
      // is set.
      t.run();

    } catch (Exception e) {
      logger.error(e.getMessage(), e);
    }

  }

  /**
   * Called from the folder listener for each batch of new mails. Every mail in the batch is
   * flagged deleted after handling, whether or not its sender was permitted.
   */
  protected void newMessageAdded(MessageCountEvent e) throws MessagingException, IOException {
    // Nachricht ist eingetroffen, sind wir durch dass sie berechtigt ist einen
    // Alarm auszulösen?
    Message[] messages = e.getMessages();
    for (Message message : messages) {

      Address[] address = message.getFrom();
     
      if (validMailsAsAddress != null){
        boolean isRegex = false;
        // Only the first From address is checked; for an InternetAddress the bare address without
        // display name is compared.
        String senderAddress = address[0] instanceof InternetAddress
            ? ((InternetAddress) address[0]).getAddress()
            : address[0].toString();
	    for (String regexAddress : regexMailAdresses) {
	      logger.debug("RegexAddress: " + regexAddress +" compared to " + senderAddress);
	      if (senderAddress != null
	          && senderAddress.toLowerCase(Locale.ROOT).endsWith(regexAddress.toLowerCase(Locale.ROOT))) {
		      logger.info("Absenderaddresse fällt in Regex-Filter für "+regexAddress);
		      isRegex = true;
		      break;
	      }
	      
	    }
	    
	    logger.debug("RegexValue: " + isRegex);
    
     
      // contains compares the first From address with the parsed exact entries through
      // InternetAddress equality.
      if (validMailsAsAddress.contains(address[0]) || isRegex) {
        logger.info("Eingegangene Email ist berechtigt eine Alamierung auszulösen (" + address[0] + ")!");
        String subject = "";

        // A non-empty fallback overrides the subject, so the subject is then ignored as alarm
        // target.
        if (!fallback.equals("")) {
          logger.debug("Verwende Standardalamierungseinheit " +fallback);
          subject = fallback.trim();

        } else {
          subject = message.getSubject() == null ? "" : message.getSubject();
          logger.debug("Folgende Einheiten alamieren: " + subject);
        }

        String text = getText(message);
        if (text == null) {
          // Mail ohne Textteil
          text = "";
        }
        logger.debug("Messagetext:\n" + text);

        // When the HTML setting is missing from inputData the field keeps its current value; a
        // null value is treated like true.
        if (isHTML != null) {
          if (this.isHTML) {
            text = this.cleanText(text);
          }
        } else {
          logger.debug("isHTML was NULL");
          // wenn etwas komisches passiert, einfach mal saniteizen
          text = this.cleanText(text);
        }
        logger.debug("Clean-Messagetext:\n" + text);
        logger.debug("Text erfolgreich ausgelesen");

        // Die Alarmierungen starten
        if (!subject.equals("")) {

          logger.info("Subject: " + subject);
          // "12345;23456" yields two alarms whose address is each unit, while the subject field
          // keeps the full string; units are used as split, without trimming.
          if (subject.contains(";")) {

            String[] units = subject.split(";");

            for (String unit : units) {

              Date date = new Date();
              sendAlarmData(new AlarmData(parseAlarm(text, subject, unit), date));
              logger.info("neuen Alarm für " + unit + " erstellt!");

            }
          } else {
            Date date = new Date();
            logger.info("ready to send");
            logger.info("neuen Alarm für " + subject + ":" + text + " erstellt!");
            sendAlarmData(new AlarmData(parseAlarm(text, subject, subject), date));
            logger.info("neuen Alarm für " + subject + " erstellt!");

          }

        }
        logger.info("Alarmabarbeitung für MailInput beendet.");
      } else {
        logger.warn("Eingegangene Email ist nicht berechtigt eine Alamierung auszulösen (" + address[0] + ")!");
      }
      }
      // Nachricht löschen
      if (!message.isExpunged()) {
       message.setFlag(Flags.Flag.DELETED, true);
      }

      logger.debug("Nachricht im Postfach gelöscht!");
    }
  }

  /**
   * Runnable that keeps the IDLE wait going; both of its loops stop on the shared stopped flag.
   */
  class IMAPIdleThread implements Runnable {
    private final IMAPFolder folder;

    public IMAPIdleThread(IMAPFolder folder) {
      this.folder = folder;
    }

    @Override
    public void run() {
      // Loop until the plugin is stopped
      while (!stopped) {

        try {
          // Wrap idle listener in loop so that connection is reestablished if dropped
          while (!stopped) {

            // If our connection is down, reconnect
            if (!store.isConnected()) {
              store.connect();
              logger.debug("IDLE Connection to " + folder.getName() + " reestablished");
            }

            // If folder is closed, open it again
            if (!folder.isOpen()) {
              folder.open(Folder.READ_WRITE);
              logger.debug("Reopened Folder");
            }

            // Now wait here for new messages to arrive
            folder.idle(true);
          }
        } catch (MessagingException mex) {
          // Connect Again
          logger.error(mex.getMessage(), mex);
          try {
        	logger.error("Wait 5 seconds for reconnect");
            // Fixed pause before the next reconnect attempt; an interrupt only cuts it short and
            // is logged.
            Thread.sleep(5000L);
          } catch (InterruptedException iex) {
        	  logger.error(iex.getMessage(), iex);
          }
        }
      }
    }
  }

  /**
   * Repeatedly takes the first "<" and the next ">" after it and removes every copy of that tag,
   * turning "<br>" into a newline. Example: "a<b>c<br>d&nbsp;e" becomes "ac<br>d&nbsp;e", then
   * "ac\nd&nbsp;e", then "ac\nd\ne". A "<" with no later ">" ends the loop and stays in the text.
   */
  private String cleanText(String text) {
    while (text.contains("<") && text.indexOf(">", text.indexOf("<")) != -1) {

      String substring = text.substring(text.indexOf("<"), text.indexOf(">", text.indexOf("<")) + 1);

      logger.debug("Tag to be removed: " + substring);
      if (substring.equals("<br>")) {
        text = text.replace(substring, "\n");
      } else {
        text = text.replace(substring, "");
      }
    }

    if (text.contains("&nbsp;")) {
      text = text.replace("&nbsp;", "\n");
    }

    return text;

  }

  /**
   * Return the primary text content of the message.
   */
  private String getText(Part p) throws MessagingException, IOException {

    String s;

    // Recursive: text parts return their content, multipart/alternative prefers the HTML part and
    // falls back to the first plain part, any other multipart returns the first part that yields
    // text, and anything else gives null.
    if (p.isMimeType("text/*")) {

      return (String) p.getContent();

    }

    if (p.isMimeType("multipart/alternative")) {

      // prefer html text over plain text

      Multipart mp = (Multipart) p.getContent();

      String text = null;

      for (int i = 0; i < mp.getCount(); i++) {

        Part bp = mp.getBodyPart(i);

        // Plain text is only remembered; the loop goes on looking for an HTML part.
        if (bp.isMimeType("text/plain")) {

          if (text == null) {

            text = getText(bp);

          }

          continue;

        } else if (bp.isMimeType("text/html")) {

          s = getText(bp);

          if (s != null) {

            return s;

          }

        } else {

          // A part of any other type inside an alternative ends the search with that part's own
          // text, which may be null.
          return getText(bp);

        }

      }

      return text;

    } else if (p.isMimeType("multipart/*")) {

      Multipart mp = (Multipart) p.getContent();

      for (int i = 0; i < mp.getCount(); i++) {

        s = getText(mp.getBodyPart(i));

        if (s != null) {

          return s;

        }

      }

    }

    // Parts that are neither text nor multipart, such as attachments, give null; newMessageAdded
    // turns that into an empty text.
    return null;

  }

  @Override
  public String toString() {

    return "Mail-Eingang Überwachung";
  }

  public String getAuthor() {

    return "Alarmwerk";
  }

  public String getCurrentVersion() {

    return "1.7";
  }

  public String getDescription() {

    return "Überwacht ein eMail-Postfach und alarmiert bei einer neuen Mail.";
  }

  public ImageIcon getIcon16() {
    return new ImageIcon(this.getClass().getResource("/mailInput/logo-16.png"));
  }

  public ImageIcon getIcon48() {
    return new ImageIcon(this.getClass().getResource("/mailInput/logo-48.png"));
  }

  /**
   * Builds the alarm fields: "address" gets the unit code, "message" the cleaned text, then the
   * keyword values, then "subject" and "timestamp" in milliseconds. Because of that order a
   * keyword stored as "address" or "message" overwrites those entries, while one stored as
   * "subject" or "timestamp" is overwritten.
   */
  public Hashtable<String, String> parseAlarm(String message, String subject, String code) {
    Hashtable<String, String> tab = new Hashtable<String, String>();
    logger.info("Start Parsing alarm");
    tab.put("address", code);
    logger.info("code done");
    tab.put("message", message);
    logger.info("message done");
    
    if (keywords != null && keywords.size() != 0) {
    	tab.putAll(createData(message));
    }
    
    tab.put("subject", subject);
    tab.put("timestamp", String.valueOf(new Date().getTime()));
    logger.info("Alarm parsed!!");
    return tab;
  }
  
  /**
   * For each keyword rule, finds its start text case-insensitively, takes everything after it up
   * to the end text or to the end, and stores it under the rule's key without trimming. Example:
   * "Ort: Hauptstr 5 Stichwort: Brand" with start "Ort:" and end "Stichwort" gives start 4, end 12
   * + 4 = 16 and the value " Hauptstr 5 ".
   */
  private Map<String, String> createData(String text) {
	    Map<String, String> keys = new HashMap<String, String>();
	    
		  try {
		      // Collapses runs of spaces (not tabs or newlines) to one and trims, so start and end
		      // texts written with single spaces can match.
		      text = text.trim().replaceAll("( )+", " ");
	    
		      for (SchluesselwortMailInput k : keywords) {
		    	  
		    	  String tmp_from = k.from.toLowerCase();
		    	  // Positions found in the lower-cased copy are used to cut the original text, so
		    	  // the value keeps its case.
		    	  String tmp_alarmtext = text.toLowerCase();
		    	  
		    	  if (tmp_alarmtext.indexOf(tmp_from) != -1) {
		    		  int start = tmp_alarmtext.indexOf(tmp_from) + tmp_from.length();
		    		  int end = tmp_alarmtext.length();
		    		  
		    		  String value = "N/A";
		    		  
		    		  if (k.to == null) {
		    			  // alles nehmen bis zum Ende des Strings, in dem das Schlüsselwort vorkommt
		    			  value = text.substring(start);
		    		  } else {
		    			  // bis 'ende' nehmen, oder bis Ende String, wenn 'ende' nicht gefunden wird
		    			  end = tmp_alarmtext.substring(start).indexOf(k.to.toLowerCase());
		    			  logger.debug("Start: " +start +" Ende: " +end +" Länge: " +text.length());
		    			  
		    			  // End text not found or empty: the value runs to the end; only a
		    			  // non-empty end text is warned about.
		    			  if (end == -1) {
		    				  // bis Ende nehmen
		    				  
		    				  if (!k.to.equals("")) {
		    					  logger.warn(String.format("Ende (%s) nicht gefunden", k.to));
		    				  }
		    				  
		    				  value = text.substring(start);
		    			  } else {
		    				  // end was found in the tail beginning at start, so adding start
		    				  // makes it an index into the whole text.
		    				  end = end +start;
		    				  
		    				  value = text.substring(start, end);
		    			  }
		    		  }
		    		  
		    		  keys.put(k.key, value);
		    		  logger.debug(String.format("Hinzugefügt: '%s' als '%s'", k.key, value));
		    		  // A match with the start text as written skips the second attempt below.
		    		  continue;
		    	  }
		    	  
		    	  // zweiter Versuch: Schlüsselwort ohne Leerzeichen suchen
		    	  tmp_from = tmp_from.replaceAll(" ", "");
		    	  if (tmp_alarmtext.indexOf(tmp_from) != -1) {
		    		  int start = tmp_alarmtext.indexOf(tmp_from) + tmp_from.length();
		    		  int end = tmp_alarmtext.length();
		    		  
		    		  String value = "N/A";
		    		  
		    		  if (k.to == null) {
		    			  value = text.substring(start);
		    		  } else {
		    			  end = tmp_alarmtext.substring(start).indexOf(k.to.toLowerCase());
		    			  logger.debug("Start: " +start +" Ende: " +end +" Länge: " +text.length());
		    			  
		    			  if (end == -1) {
		    				  if (!k.to.equals("")) {
		    					  logger.warn(String.format("Ende (%s) nicht gefunden", k.to));
		    				  }
		    				  
		    				  value = text.substring(start);
		    			  } else {
		    				  end = end +start;
		    				  
		    				  value = text.substring(start, end);
		    			  }
		    		  }
		    		  
		    		  keys.put(k.key, value);
		    		  logger.debug(String.format("Added: '%s' als '%s'", k.key, value));
		    	  }
		    	  
		      }
	    
		  } catch (Exception e) {
		      // Any failure keeps the values found so far and skips the remaining rules.
		      e.printStackTrace();
		      logger.error(("Fehler beim Erkennen der Schlüsselwörter: " + e.getLocalizedMessage() + " - " + e.getClass().getSimpleName()), e);
		  }
		return keys;
	  
	
  }

  public void sendAlarmData(AlarmData alarmData) {
    logger.debug("Fuege Alarm dem Pool hinzu");
    // Hands the alarm to the pool passed to the constructor.
    alarmPool.addAlarmData(alarmData);
  }

  /**
   * Registers the settings elements under the keys that setNewParameters and run read: "activ",
   * "username", "password", "server", "folder", "from", "fallback", "HTML" and "keywords".
   */
  public void buildGUI() {
	    Label label = new Label(
	        "Dieses InputPlugin dient zur Anbindung eines Email-Postfachs für Alamierungen.<br>Aus Sicherheitsgründen werden dabei nur IMAPS Konten unterstützt,<br>d.h. IMAP Konten die SSL unterstützen", "Beschreibung", 0);
	    inputData.put("description", label);

	    GUIElement element = new Checkbox("Aktivieren", "Schaltet das Alive-Input-Plugin aktiv", 1);
	    element.setValue(false);
	    inputData.put("activ", element);

	    element = new Text("Benutzername", "Benutzername des Email-Kontos", 2);
	    element.setValue("Benutzername");
	    inputData.put("username", element);

	    element = new Password("Passwort", "Passwort des Email-Kontos", 3);
	    element.setValue("password");
	    inputData.put("password", element);

	    element = new Text("Posteingangsserver", "Adresse des Posteingangsserver", 4);
	    element.setValue("imap.beispiel.de");
	    inputData.put("server", element);

	    element = new Text("Ordner", "Ordner des Email-Kontos der überwacht werden soll", 5);
	    element.setValue("INBOX");
	    inputData.put("folder", element);

	    element = new Textarea("Absender-Email", "Diese Email-Adressen sind berechtigt um Alamierungen auszulösen.\nJede Zeile entspricht einer Absenderadresse", 7);
	    inputData.put("from", element);
	    element.setValue("");

	    element = new Text("Alarmierungseinheit", "Wird diese Einheit/en eingetragen, so wird immer diese Einheit alamiert.\n\rDer Betreff wird dann als Alamierungsziel ignoriert!\n\rMehrere Einheiten im folgenden Format 12345;23456", 8);
	    element.setValue("");
	    inputData.put("fallback", element);

	    element = new Checkbox("HTML", "HTML Tags werden der Nachricht entfernt. Nur deaktivieren, wenn es sich um keine HTML codierten Emails handelt.", 9);
	    element.setValue(true);
	    inputData.put("HTML", element);
	    
	    element = new Textarea("Schlüsselwörter (optional)", "Bitte auf Formatierung achten. Siehe Link", 8);
	    inputData.put("keywords", element);
  }

  /**
   * Copies the GUI values into fields, trimming the text ones, and rebuilds the sender and keyword
   * lists; a connection or fallback element missing from inputData leaves the old field value.
   */
  public void setNewParameters() {
	  
    validMailsAsAddress = new ArrayList<InternetAddress>();
    validMails = new ArrayList<String>();
    // Loggerinitialisierung
    if (logger == null) {
      logger = Logger.getLogger(this.getClass());
    }

    if (inputData.get("username") != null) {
      username = ((String) inputData.get("username").getValue()).trim();
    }
    if (inputData.get("password") != null) {
      password = ((String) inputData.get("password").getValue()).trim();
    }
    if (inputData.get("server") != null) {
      mailserver = ((String) inputData.get("server").getValue()).trim();
    }
    if (inputData.get("folder") != null) {
      fold = ((String) inputData.get("folder").getValue()).trim();
    }

    if (inputData.get("from") != null) {
      // Splits on any single whitespace character, so every line or space-separated entry is one
      // sender; empty pieces between separators are skipped below.
      String[] froms = ((String) inputData.get("from").getValue()).split("\\s|" + System.getProperty("line.separator"));
      for (String from : froms) {

        if (from != null && !from.equals("")) {
          // A failed format check is only logged; the entry is still parsed and kept if
          // InternetAddress accepts it.
          if (!this.validateMailAddress(from)) {
            logger.info("Berechtigungs-Adresse besitzt kein korrektes Format \"adresse@host.domain\"");
          }

          try {
            this.validMailsAsAddress.add(new InternetAddress(from));
            validMails.add(from.trim());
          } catch (AddressException e) {
            logger.error("Falsches Email-Format: " + from);
          }

        }
      }

    }

    if (inputData.get("fallback") != null) {
      this.fallback = ((String) inputData.get("fallback").getValue()).trim();

    }
    
    if (inputData.containsKey("keywords") && inputData.get("keywords").getValue() != null) {
        keywords.clear();
        // One rule per line, start;end or start;end;key, as the log lines name the parts. Two
        // parts reuse the start text as stored key; with three an empty end becomes null, meaning
        // up to the end of the text, e.g. "Ort:;;ort". split drops trailing empty parts, so
        // "Ort:;;" has one part and is rejected.
        String[] lines = ((String) inputData.get("keywords").getValue()).split("\\r?\\n");
       
        for (String line : lines) {
          String[] arr = line.split(";");
    
          if (arr.length == 2) {
    	    String key = arr[0];
            String value = arr[1];
            logger.info(String.format("Neues Schlüsselwort: Von '%s' bis '%s' wird gespeichert als '%s'", key, value, key));
            
            keywords.add(new SchluesselwortMailInput(key, value, key));
          } else if (arr.length == 3) {
        	String key = arr[0];
            String value = arr[1];
            String keyToSave = arr[2];
           
            if (value.equals("")) {
            	logger.info(String.format("Neues Schlüsselwort: Von '%s' bis ENDE wird gespeichert als '%s'", key, keyToSave));
            } else {
            	logger.info(String.format("Neues Schlüsselwort: Von '%s' bis '%s' wird gespeichert als '%s'", key, value, keyToSave));
            }
            
            // leeres Ende: bis zum Ende des Textes
            keywords.add(new SchluesselwortMailInput(key, value.equals("") ? null : value, keyToSave));
          } else {
            logger.debug("Ungültiges Schlüsselwort: " + line);
          }
        }
      }


  }

  /**
   * Always sets the flag, which the IDLE loop sees at its next check; the timer and store are only
   * touched when run got as far as creating the timer.
   */
  public void stopInput() {
    stopped = true;
    if (timer != null) {
      timer.cancel();
      try {
        store.close();
      } catch (MessagingException e) {
        logger.error(e.getMessage(), e);
      }
      logger.info("Mail-Input gestoppt");
    }
  }

  private boolean validateMailAddress(String s) {

    if (s.contains("@")) {
      if (s.substring(s.indexOf("@")).contains(".")) {
        return true;
      }

    }
    return false;
  }
  
  @Override
  protected void finalize() throws Throwable {
      super.finalize();
      store.close();
      logger.debug("Verbindung zum Postfach beendet!");
  }

}
