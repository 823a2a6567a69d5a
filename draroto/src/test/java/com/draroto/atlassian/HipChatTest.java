/*
 * Sends messages through HipChat to the HipChatStandIn, whose URL followed by /v2 goes into
 * draroto.hipchat.url, and reads back what it recorded for each user. sendMessageToUser returns an
 * empty string on success and an error text otherwise.
 */
package com.draroto.atlassian;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draroto.TestSupport;
import com.draroto.stubs.HipChatStandIn;

import org.junit.jupiter.api.Test;

class HipChatTest {

    @Test
    void messagesReachTheUserInHtmlOrTextAndAWrongTokenGivesAnErrorString() {
        HipChatStandIn standIn = TestSupport.standIn(HipChatStandIn::new, "hipchat.json", "draroto.hipchat.url", "/v2");
        HipChat hipChat = new HipChat("hipchat-token");
        // The second argument picks the format, html when true and text when false; the third sets
        // the notify flag.
        assertEquals("", hipChat.sendMessageToUser("ann@customer.example", true, true, "<b>hello</b>"));
        assertEquals("", hipChat.sendMessageToUser("ann@customer.example", false, false, "plain"));
        assertEquals("html", standIn.messages.get("ann@customer.example").get(0).get("message_format").getAsString());
        assertEquals("<b>hello</b>", standIn.messages.get("ann@customer.example").get(0).get("message").getAsString());
        assertEquals("text", standIn.messages.get("ann@customer.example").get(1).get("message_format").getAsString());
        assertEquals(false, standIn.messages.get("ann@customer.example").get(1).get("notify").getAsBoolean());

        // A wrong token yields a string that begins with Error HTTP 401 instead of an exception,
        // and nothing is added to the user's recorded messages.
        String refused = new HipChat("wrong").sendMessageToUser("ann@customer.example", false, true, "x");
        assertTrue(refused.startsWith("Error HTTP 401"), refused);
        assertEquals(2, standIn.messages.get("ann@customer.example").size());
    }
}
