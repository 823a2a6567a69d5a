package com.draroto.stubs;

import java.util.Map;
import java.util.function.Function;

/**
 * Starts the stand-ins named on the command line, each with its port and data file:
 * {@code java -jar stubs/target/stubs.jar mailgun 8081 stubs/data/mailgun.json hipchat 8082 stubs/data/hipchat.json}
 */
public class Stubs {

    private static final Map<String, Function<String, StandIn>> STAND_INS = Map.of(
            "mailgun", MailgunStandIn::new,
            "hipchat", HipChatStandIn::new,
            "jira", JiraStandIn::new,
            "backoffice", BackOfficeStandIn::new,
            "ovh", OvhStandIn::new,
            "oops", OopsStandIn::new,
            "contacts", ContactsStandIn::new,
            "links", LinksStandIn::new,
            "items", ItemsStandIn::new);

    public static void main(String[] args) throws Exception {
        if (args.length == 0 || args.length % 3 != 0) {
            System.out.println("USAGE: Stubs (NAME PORT DATAFILE)...  NAME is one of " + STAND_INS.keySet());
            return;
        }
        for (int i = 0; i < args.length; i += 3) {
            StandIn standIn = STAND_INS.get(args[i]).apply(args[i + 2]);
            standIn.start(Integer.parseInt(args[i + 1]));
            System.out.println(args[i] + " listening on " + standIn.url());
        }
    }
}
