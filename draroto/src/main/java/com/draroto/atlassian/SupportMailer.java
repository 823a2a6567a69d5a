/*
 * Looks up the installing user through the Jira backend client, using the instance's base URL and
 * shared secret, then mails that user the HTML file at emailFile. sendMail2ndThread runs run on a
 * new thread, and run hands the mail to Mail, which sends it on yet another thread. A user without
 * an address, or any failure on the way, is only logged.
 */
package com.draroto.atlassian;

import com.draroto.atlassian.jirastruct.User;
import com.draroto.lib.FileUtil;

import java.util.ArrayList;

import org.slf4j.Logger;

/**
 * Mails the support page (an HTML file) to the user who installed the add-on, whose e-mail is
 * asked from Jira.
 */
public class SupportMailer implements Runnable {

    /**
     * Sender address of every support mail; the add-on's visible name serves as both sender name
     * and subject.
     */
    private static final String SUPPORT_MAIL = "support@vendor.example";

    private final Logger logger;
    private final String userKeyInstaller;
    private final String addOnKey;
    private final String baseUrl;
    private final String sharedSecret;
    private final String addOnVisibleName;
    private final String emailFile;

    public SupportMailer(Logger logger, String userKeyInstaller, String addOnKey, String baseUrl, String sharedSecret, String addOnVisibleName, String emailFile) {
        this.logger = logger;
        this.userKeyInstaller = userKeyInstaller;
        this.addOnKey = addOnKey;
        this.baseUrl = baseUrl;
        this.sharedSecret = sharedSecret;
        this.addOnVisibleName = addOnVisibleName;
        this.emailFile = emailFile;
    }

    /**
     * Returns at once; the mail is sent from a second thread, and errors there are only logged.
     */
    public void sendMail2ndThread() {
        new Thread(this).start();
    }

    @Override
    public void run() {
        try {
            InstanceDetails details = new InstanceDetails();
            details.baseUrl = baseUrl;
            details.sharedSecret = sharedSecret;
            // The user is fetched by key; the details carry only the two fields set above.
            User user = new JiraBackendClient(addOnKey).getUserDetails(details, userKeyInstaller);
            // Checked before the file is read, so a user without an address costs no file read and
            // gets no mail.
            if (user.getEmailAddress() == null) {
                logger.error("No e-mail address for the installer {}: no support mail sent", userKeyInstaller);
                return;
            }
            String html = FileUtil.readUtf8File(emailFile);
            ArrayList<String> toMail = new ArrayList<>();
            toMail.add(user.getEmailAddress());
            ArrayList<String> toPerson = new ArrayList<>();
            toPerson.add(user.getDisplayName());
            Mail.send2ndThread(SUPPORT_MAIL, addOnVisibleName, toMail, toPerson, addOnVisibleName,
                    html.replaceAll("<[^>]*>", ""), html);
            // Logged once the mail is handed to Mail, which returns before its own thread has sent
            // it.
            logger.info("Support mail sent to {}", user.getEmailAddress());
        } catch (Exception ex) {
            logger.error("Unable to send the support mail to {}", userKeyInstaller, ex);
        }
    }
}
