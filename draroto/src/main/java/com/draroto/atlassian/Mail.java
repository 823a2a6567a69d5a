package com.draroto.atlassian;

import com.draroto.lib.LoggerConfig;
import com.draroto.mailgun.Mailgun;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Sends the add-on's mails through Mailgun.
 */
public class Mail {

    /**
     * Sends on a second thread and returns at once; each address of toMail goes with the person
     * at the same index of toPerson.
     */
    public static void send2ndThread(String fromMail, String fromPerson, ArrayList<String> toMail, ArrayList<String> toPerson, String subject, String text, String html) {
        try {
            new Mailgun().sendMail2ndThread(fromMail, fromPerson, toMail, toPerson, null, null, null, null, subject, text, html, null, null);
        } catch (IOException ex) {
            LoggerConfig.getLogger().error("Can't send email", ex);
        }
    }
}
