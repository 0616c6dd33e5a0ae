/*
 * Periodic keep-alive check for the mailbox connection: when the store reports it is disconnected,
 * the task reconnects it and reopens the folder for reading and writing, logging any failure and
 * retrying on its next run.
 */
package mailInput;

import java.util.TimerTask;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Store;

import org.apache.log4j.Logger;

class StoreTimerTask extends TimerTask {
    private final Store store;
    private final Logger logger;
    private Folder folder;

    // Store and logger are injected from outside
    public StoreTimerTask(Store store, Logger logger, Folder folder) {
        this.store = store;
        this.folder = folder;
        this.logger = logger;
    }

    @Override
    public void run() {
        // A connected store is left alone, and the folder is only reopened after a reconnect.
        if (!store.isConnected()) {
            // Reconnect
            try {
                store.connect();

                if (!folder.isOpen()) {
                    folder.open(Folder.READ_WRITE);
                }

                logger.info("Postfach-Verbindung war getrennt und wurde neu verbunden!");
            } catch (MessagingException e) {
                logger.error(e.getMessage(), e);
            }
        }
    }
}
