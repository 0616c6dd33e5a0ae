/*
 * These tests run MailInput the way the alarm server would. Each test gives it a fresh GreenMail
 * mailbox, starts its thread and waits until the plugin's log reports that it is listening. Only
 * then does it deliver mails and read the resulting AlarmData from a blocking queue that serves as
 * the alarm pool. A log appender added once for the class and a static user counter are shared by
 * all tests. The inputs that a test starts are stopped after it.
 */
package mailInput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.activation.DataHandler;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.DummySSLSocketFactory;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import server.AlarmData;
import server.guielements.GUIElement;

/**
 * Treibt das Plugin wie der Alarmserver: buildGUI(), Einstellungen, setNewParameters(), start(). Das Postfach
 * ist GreenMail (IMAPS auf 127.0.0.1:993) in dieser JVM.
 */
public class MailInputTest {
  /**
   * This must match the message MailInput logs once it listens, because start() waits for one more
   * occurrence of it.
   */
  private static final String LISTENING = "Postfach wird nun abgehört";
  /**
   * The list is copy-on-write because the plugin thread appends to it while the test thread counts
   * entries.
   */
  private static final List<String> log = new CopyOnWriteArrayList<String>();
  private static GreenMail greenMail;
  /**
   * The counter gives each configured input its own login (user1, user2, …), so mails from earlier
   * tests never reach a later input.
   */
  private static int users;

  /**
   * The queue is filled through alarms::add, which acts as the IAlarmPool.
   */
  private final LinkedBlockingQueue<AlarmData> alarms = new LinkedBlockingQueue<AlarmData>();
  private final List<MailInput> inputs = new ArrayList<MailInput>();
  private GreenMailUser user;

  @BeforeClass
  public static void startMailServer() {
    // Das Plugin vertraut, was die JVM vertraut: hier dem Zertifikat von GreenMail
    Security.setProperty("ssl.SocketFactory.provider", DummySSLSocketFactory.class.getName());
    greenMail = new GreenMail(new ServerSetup(993, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS));
    greenMail.start();
    // The appender keeps the rendered text of every MailInput log event, which is what start()
    // watches.
    Logger.getLogger(MailInput.class).addAppender(new AppenderSkeleton() {
      @Override
      protected void append(LoggingEvent event) {
        log.add(event.getRenderedMessage());
      }

      @Override
      public void close() {
      }

      @Override
      public boolean requiresLayout() {
        return false;
      }
    });
  }

  @AfterClass
  public static void stopMailServer() {
    greenMail.stop();
  }

  @After
  public void stopInputs() {
    // Only inputs added by start() are stopped here, so a test that only calls configure() has to
    // end its thread on its own.
    for (MailInput input : inputs) {
      input.stopInput();
    }
  }

  @Test
  public void raisesOneAlarmPerUnitInTheSubjectAndDeletesTheMail() throws Exception {
    start("leitstelle@kreis.de", "", "");
    // The sender differs in case from the allowed address and is still accepted.
    deliver("Leitstelle@Kreis.de", "111;222", "Brand in Halle 3", "text/plain");

    // The subject "111;222" splits on ';' into two alarms, in order, each with the same body and
    // the full subject.
    Hashtable<String, String> first = nextAlarm();
    Hashtable<String, String> second = nextAlarm();
    assertEquals("111", first.get("address"));
    assertEquals("222", second.get("address"));
    assertEquals("Brand in Halle 3", first.get("message"));
    assertEquals("Brand in Halle 3", second.get("message"));
    assertEquals("111;222", second.get("subject"));
    // After processing, the mail is flagged DELETED. get(0) is the only mail in this test's new
    // inbox.
    await(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        return greenMail.getManagers().getImapHostManager().getInbox(user).getMessages().get(0)
            .isSet(Flags.Flag.DELETED);
      }
    });

    // A mail whose only part is a PDF attachment, with no text part, gives an empty message.
    MimeMultipart attachmentOnly = new MimeMultipart();
    MimeBodyPart attachment = new MimeBodyPart();
    attachment.setDataHandler(new DataHandler(new ByteArrayDataSource(new byte[] {1}, "application/pdf")));
    attachmentOnly.addBodyPart(attachment);
    deliver("leitstelle@kreis.de", "333", attachmentOnly, attachmentOnly.getContentType());
    assertEquals("", nextAlarm().get("message"));
  }

  @Test
  public void onlyAllowedSendersAndDomainsRaiseAlarms() throws Exception {
    // The malformed first line must not stop the later lines from working, and "*@feuerwehr.de"
    // admits the whole domain.
    start("kaputt@@kreis.de\nleitstelle@kreis.de\n*@feuerwehr.de", "", "");
    deliver("fremder@andere.de", "333", "Fremd", "text/plain");
    deliver("wehr1@feuerwehr.de", "444", "Aus der Domain", "text/plain");

    assertEquals("444", nextAlarm().get("address"));
    // After "444", no alarm for the unknown sender may arrive within one second.
    assertNull(alarms.poll(1, TimeUnit.SECONDS));
  }

  @Test
  public void htmlBodiesLoseTheirTags() throws Exception {
    start("leitstelle@kreis.de", "", "");
    // Tags are removed and <br> becomes a newline.
    deliver("leitstelle@kreis.de", "111", "<b>Brand</b><br>Halle 3", "text/html");
    assertEquals("Brand\nHalle 3", nextAlarm().get("message"));
    // A lone '>' or '<' that forms no tag stays in the text.
    deliver("leitstelle@kreis.de", "111", "Wert > 3 <b>Brand</b> und < 5", "text/html");
    assertEquals("Wert > 3 Brand und < 5", nextAlarm().get("message"));

    // In multipart/alternative the HTML part is used, not the plain part.
    MimeMultipart alternative = new MimeMultipart("alternative");
    MimeBodyPart plain = new MimeBodyPart();
    plain.setContent("Nur Text", "text/plain");
    alternative.addBodyPart(plain);
    MimeBodyPart html = new MimeBodyPart();
    html.setContent("<p>HTML-Text</p>", "text/html");
    alternative.addBodyPart(html);
    deliver("leitstelle@kreis.de", "111", alternative, alternative.getContentType());
    assertEquals("HTML-Text", nextAlarm().get("message"));
  }

  @Test
  public void fallbackUnitsReplaceTheSubject() throws Exception {
    // The fallback "12345;23456" replaces the subject "999", so exactly two alarms come, none of
    // them for 999.
    start("leitstelle@kreis.de", "12345;23456", "");
    deliver("leitstelle@kreis.de", "999", "Brand", "text/plain");

    assertEquals("12345", nextAlarm().get("address"));
    assertEquals("23456", nextAlarm().get("address"));
    assertNull(alarms.poll(1, TimeUnit.SECONDS));
  }

  @Test
  public void keywordLinesStoreTheTextBetweenFromAndTo() throws Exception {
    // Each line is from;to;key. With two fields the key is 'from' itself ("Einsatz:"). An empty
    // 'to' reads up to the end of the text, which gives " Hauptstr 1".
    start("leitstelle@kreis.de", "", "Stichwort:;Adresse:;stichwort\nEinsatz:;Stichwort:\nEin satz:;Stichwort:;nummer\nAdresse:;;adresse");
    deliver("leitstelle@kreis.de", "111", "Einsatz: 4711   Stichwort: B3 Brand Adresse: Hauptstr 1", "text/plain");

    Hashtable<String, String> alarm = nextAlarm();
    assertEquals(" B3 Brand ", alarm.get("stichwort"));
    // The body has three spaces after 4711, but " 4711 " is expected, and "Ein satz:" is expected
    // to match "Einsatz:".
    assertEquals(" 4711 ", alarm.get("Einsatz:"));
    assertEquals(" 4711 ", alarm.get("nummer"));
    assertEquals(" Hauptstr 1", alarm.get("adresse"));
  }

  @Test
  public void inactivePluginDoesNotConnect() throws Exception {
    // With activ=false the thread must end by itself within five seconds without connecting.
    MailInput input = configure(false, "leitstelle@kreis.de", "", "");
    input.start();
    input.join(5000);
    assertFalse(input.isAlive());
  }

  @Test
  public void stopInputEndsTheIdleLoop() throws Exception {
    start("leitstelle@kreis.de", "", "");
    MailInput input = inputs.get(0);
    // stopInput has to break the IMAP idle wait so that the thread dies within ten seconds.
    input.stopInput();
    input.join(10000);
    assertFalse(input.isAlive());
  }

  @Test
  public void storeTimerTaskReconnectsAClosedStore() throws Exception {
    greenMail.setUser("timer@localhost", "timer", "geheim");
    // The store is connected and then closed to imitate a dropped connection. The folder is taken
    // before the close, so run() must reconnect the store and reopen that folder.
    Store store = Session.getInstance(new Properties()).getStore("imaps");
    store.connect("127.0.0.1", "timer", "geheim");
    Folder folder = store.getFolder("INBOX");
    store.close();

    new StoreTimerTask(store, Logger.getLogger(MailInput.class), folder).run();
    assertTrue(store.isConnected());
    assertTrue(folder.isOpen());
    store.close();
  }

  @Test
  public void iconsLoadAtTheirSizes() {
    // A null alarm pool is enough, since only the icon resources are loaded.
    MailInput input = new MailInput(null);
    assertEquals(16, input.getIcon16().getIconWidth());
    assertEquals(48, input.getIcon48().getIconHeight());
  }

  /** Wie der Alarmserver: Oberfläche bauen, Einstellungen setzen, übergeben, Thread starten. */
  private void start(String from, String fallback, String keywords) throws Exception {
    MailInput input = configure(true, from, fallback, keywords);
    // The count is taken before start() because the static log still holds messages from earlier
    // tests.
    final int listening = Collections.frequency(log, LISTENING);
    input.start();
    inputs.add(input);
    await(new Callable<Boolean>() {
      public Boolean call() {
        return Collections.frequency(log, LISTENING) > listening;
      }
    });
  }

  private MailInput configure(boolean activ, String from, String fallback, String keywords) {
    String login = "user" + (++users);
    user = greenMail.setUser(login + "@localhost", login, "geheim");
    // buildGUI() must come before getInputData(), otherwise the keys used below are not yet in the
    // map.
    MailInput input = new MailInput(alarms::add);
    input.buildGUI();
    Map<String, GUIElement> data = input.getInputData();
    data.get("activ").setValue(activ);
    data.get("server").setValue("127.0.0.1");
    data.get("username").setValue(login);
    data.get("password").setValue("geheim");
    data.get("from").setValue(from);
    data.get("fallback").setValue(fallback);
    data.get("keywords").setValue(keywords);
    // setNewParameters() copies the GUI values into the plugin, so every setValue has to come
    // before it.
    input.setNewParameters();
    return input;
  }

  private void deliver(String from, String subject, Object content, String type) throws Exception {
    // A null session is enough, because the message is only built and handed to GreenMail.
    MimeMessage message = new MimeMessage((Session) null);
    message.setFrom(from);
    message.setSubject(subject);
    message.setContent(content, type);
    // saveChanges() updates headers such as Content-Type from the content before delivery.
    message.saveChanges();
    user.deliver(message);
  }

  private Hashtable<String, String> nextAlarm() throws InterruptedException {
    AlarmData alarm = alarms.poll(10, TimeUnit.SECONDS);
    assertNotNull("kein Alarm", alarm);
    return alarm.getData();
  }

  /**
   * The condition is polled every 50 ms for up to ten seconds, and the assertion fails once that
   * time is exceeded.
   */
  private static void await(Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.call()) {
      assertTrue("Zeit abgelaufen", System.currentTimeMillis() < end);
      Thread.sleep(50);
    }
  }
}
