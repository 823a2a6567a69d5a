/*
 * Drives Mailgun against the MailgunStandIn from TestSupport.mailgun(). Its messages list keeps
 * each sent message as a map from form field to values, and its requests list keeps the requests
 * seen as strings. Sending is checked through sendMessage, sendMail, their second-thread forms and
 * Mail.send2ndThread. List handling is checked through getAllMailingLists, getAllMembers and
 * checkMailingListMembers, which change the member lists the tests then read. Messages are looked
 * up by subject, so each test uses its own subjects.
 */
package com.draroto.mailgun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draroto.TestSupport;
import com.draroto.atlassian.Mail;
import com.draroto.stubs.MailgunStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class MailgunTest {

    private final MailgunStandIn standIn = TestSupport.mailgun();
    private final Mailgun mailgun = new Mailgun();

    /**
     * Returns the last message whose first subject value equals subject, or null if there is none.
     * Later sends with the same subject win, and the null lets await keep polling.
     */
    private Map<String, List<String>> lastMessageWithSubject(String subject) {
        return standIn.messages.stream().filter(m -> m.get("subject").get(0).equals(subject)).reduce((a, b) -> b).orElse(null);
    }

    /**
     * Wraps the values in a mutable ArrayList, the type the Mailgun calls below are given.
     */
    private static ArrayList<String> list(String... values) {
        return new ArrayList<>(List.of(values));
    }

    @Test
    void sendMessageSendsCcAndBccOnlyWhenGiven() throws Exception {
        String answer = mailgun.sendMessage("Me <me@vendor.example>", "you@customer.example", "cc@customer.example", "bcc@customer.example", "first", "text 1", "<p>html 1</p>", null, null);
        assertTrue(answer.contains("Queued"), answer);
        Map<String, List<String>> first = lastMessageWithSubject("first");
        assertEquals(List.of("Me <me@vendor.example>"), first.get("from"));
        assertEquals(List.of("you@customer.example"), first.get("to"));
        assertEquals(List.of("cc@customer.example"), first.get("cc"));
        assertEquals(List.of("bcc@customer.example"), first.get("bcc"));
        assertEquals(List.of("<p>html 1</p>"), first.get("html"));

        // An empty cc and a null bcc must both leave their fields out of the request entirely.
        mailgun.sendMessage("me@vendor.example", "you@customer.example", "", null, "second", "text 2", "<p>2</p>", null, null);
        Map<String, List<String>> second = lastMessageWithSubject("second");
        assertFalse(second.containsKey("cc") || second.containsKey("bcc"));
        assertEquals(List.of("text 2"), second.get("text"));
    }

    @Test
    void sendMailPairsEachAddressWithItsPersonAndAttachesInlineImages() throws Exception {
        Path images = Files.createTempDirectory("images");
        Files.writeString(images.resolve("logo.png"), "png-bytes");
        // Addresses and names are parallel lists. Each address is paired with the name at the same
        // index as "Name <address>", and the sender with its name likewise.
        String answer = mailgun.sendMail("me@vendor.example", "Me", list("a@c.example", "b@c.example"), list("Ann", "Bob"),
                list("c@c.example"), list("Cid"), list("d@c.example"), list("Dan"), "paired", "text", "<b>html</b>", images.toString(), list("logo.png"));
        // The answer holds the subject and the recipient count, here 2 to + 1 cc + 1 bcc = 4,
        // followed by the server's JSON reply.
        assertTrue(answer.startsWith("Mail paired sent to 4 recipients - {"), answer);
        Map<String, List<String>> message = lastMessageWithSubject("paired");
        assertEquals(List.of("Me <me@vendor.example>"), message.get("from"));
        assertEquals(List.of("Ann <a@c.example>", "Bob <b@c.example>"), message.get("to"));
        assertEquals(List.of("Cid <c@c.example>"), message.get("cc"));
        assertEquals(List.of("Dan <d@c.example>"), message.get("bcc"));
        // The server records a file part as its name, a newline, then its content, so logo.png
        // must be read from the images folder and sent inline.
        assertEquals(List.of("logo.png\npng-bytes"), message.get("inline"));
    }

    @Test
    void mailsSentFromASecondThreadReachTheServer() throws Exception {
        // Neither second-thread call has a result to check, so the test waits until both subjects
        // appear, in whichever order the threads finish.
        mailgun.sendMail2ndThread("me@vendor.example", "Me", list("a@c.example"), list("Ann"), null, null, null, null, "threaded", "t", "<i>h</i>", null, null);
        Mail.send2ndThread("me@vendor.example", "Me", list("b@c.example"), list("Bob"), "through Mail", "t", "<i>h</i>");
        TestSupport.await(() -> lastMessageWithSubject("threaded") != null && lastMessageWithSubject("through Mail") != null);
        assertEquals(List.of("Bob <b@c.example>"), lastMessageWithSubject("through Mail").get("to"));
    }

    @Test
    void mailingListsAndTheirMembersArePagedThrough() throws Exception {
        List<String> lists = mailgun.getAllMailingLists().stream().map(MailgunMailingList::getAddress).collect(Collectors.toList());
        assertTrue(lists.contains("news@mg.mailer.example"), lists.toString());

        List<MailgunStandIn.Member> all = standIn.list("all@mg.mailer.example").members;
        // Pads the all@ list up to exactly 250 members, numbering the new ones from the current
        // size so the last is m249.
        for (int i = all.size(); i < 250; i++) {
            MailgunStandIn.Member member = new MailgunStandIn.Member();
            member.address = "m" + i + "@c.example";
            all.add(member);
        }
        // Counting only from here ignores requests made earlier in this or other tests.
        int before = standIn.requests.size();
        // getAllMembers must page through all 250 members in their order, using three distinct
        // list requests as counted below.
        ArrayList<MailgunAddress> members = mailgun.getAllMembers("all@mg.mailer.example");
        assertEquals(250, members.size());
        assertEquals("m249@c.example", members.get(249).getAddress());
        // each request is sent twice: first without credentials, then after the challenge
        assertEquals(3, standIn.requests.stream().skip(before).filter(r -> r.contains("/lists/all@")).distinct().count());
    }

    @Test
    void checkMailingListMembersAddsNewCandidatesAndReturnsTheUnsubscribed() throws Exception {
        MailgunAddress known = new MailgunAddress();
        known.setAddress("ann@customer.example");
        MailgunAddress named = new MailgunAddress();
        named.setAddress("new1@customer.example");
        named.setName("New One");
        named.setDbIdInt(41);
        MailgunAddress unnamed = new MailgunAddress();
        unnamed.setAddress("new2@customer.example");
        unnamed.setName("");
        unnamed.setDbIdInt(42);

        ArrayList<Integer> unsubscribed = mailgun.checkMailingListMembers("news@mg.mailer.example", new ArrayList<>(List.of(known, named, unnamed)));

        assertEquals(List.of(2), unsubscribed);
        List<MailgunStandIn.Member> members = standIn.list("news@mg.mailer.example").members;
        // Only ann was already on the list, which held two members, so the two new candidates are
        // appended in the given order at indexes 2 and 3. Each carries its database id as dbid.
        assertEquals(4, members.size());
        assertEquals("New One", members.get(2).name);
        assertEquals("41", members.get(2).vars.getAsJsonObject().get("dbid").getAsString());
        // An empty name must reach the server as no name at all, leaving the member's name null.
        assertEquals(null, members.get(3).name);
        assertEquals("42", members.get(3).vars.getAsJsonObject().get("dbid").getAsString());
    }

    @Test
    void requestsLeaveNoConnectionOpen() throws Throwable {
        int[] added = {0};
        // added is an array so the lambda can increment it. Each run of the block therefore
        // subscribes a new address instead of repeating one.
        TestSupport.assertNothingLeftOpen(() -> {
            mailgun.sendMessage("me@vendor.example", "you@customer.example", null, null, "closed", "t", "h", null, null);
            mailgun.sendMail("me@vendor.example", "Me", list("a@c.example"), list("Ann"), null, null, null, null, "closed", "t", "h", null, null);
            MailgunAddress candidate = new MailgunAddress();
            candidate.setAddress("closed" + added[0]++ + "@c.example");
            mailgun.checkMailingListMembers("all@mg.mailer.example", new ArrayList<>(List.of(candidate)));
        });
    }

    @Test
    void aWrongApiKeyGivesBackTheRefusal() throws Exception {
        // A wrong key must not throw. sendMail still returns its summary, with the refusal text
        // Unauthorized in place of the reply, and no message is recorded.
        String answer = new Mailgun("wrong-key", "mg.mailer.example").sendMail("me@vendor.example", "Me", list("a@c.example"), list("Ann"),
                null, null, null, null, "refused", "t", "h", null, null);
        assertEquals("Mail refused sent to 1 recipients - Unauthorized", answer);
        assertEquals(null, lastMessageWithSubject("refused"));
    }
}
