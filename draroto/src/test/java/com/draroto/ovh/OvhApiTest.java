/*
 * Tests OvhApi against OvhStandIn, given the key draroto.ovh.url and the /1.0 path, which keeps
 * DNS records and SMS jobs in lists the tests inspect. Most tests build the API through
 * OvhMatrixConfig from AK, AS, CK and Canada attributes. The authentication and signature tests
 * construct OvhApi directly and call init() themselves after setting the keys.
 */
package com.draroto.ovh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draroto.TestSupport;
import com.draroto.lib.XmlUtil;
import com.draroto.stubs.OvhStandIn;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class OvhApiTest {

    private final OvhStandIn standIn = TestSupport.standIn(OvhStandIn::new, "ovh.json", "draroto.ovh.url", "/1.0");

    /**
     * Decodes the XML attributes into a config, checks that AK and CK were read, and lets
     * apiFactory build the API from them.
     */
    private OvhApi api() throws Exception {
        OvhMatrixConfig config = new OvhMatrixConfig();
        config.decodeFromElement(XmlUtil.stringToXmlDoc("<ovh AK=\"app-key\" AS=\"app-secret\" CK=\"consumer-key\" Canada=\"1\"/>").getDocumentElement());
        assertEquals("app-key", config.getAK());
        assertEquals("consumer-key", config.getCK());
        return config.apiFactory();
    }

    /**
     * Turns each record into "name=value" from its first two cells, so record lists compare as
     * strings.
     */
    private static List<String> pairs(List<String[]> records) {
        return records.stream().map(r -> r[0] + "=" + r[1]).collect(Collectors.toList());
    }

    @Test
    void authenticateGivesTheValidationUrlAndANewConsumerKey() {
        // Without a consumer key, authenticate returns the validation URL and sets a new CK, after
        // which listDns returns more than two entries.
        OvhApi api = new OvhApi(false, "app-key", "app-secret");
        api.init();
        String url = api.authenticate();
        assertTrue(url.startsWith(standIn.url() + "/auth/validate?credentialToken="), url);
        assertNotEquals(null, api.getCK());
        assertTrue(api.listDns().length > 2);
    }

    @Test
    void invoicesArePrintedWithTheirTotal() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is captured as UTF-8 so the euro sign compares correctly, and System.out is
        // restored in finally even if getInvoices throws.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            api().getInvoices();
        } finally {
            System.setOut(out);
        }
        String text = printed.toString("UTF-8");
        assertTrue(text.contains("12.50 €  ;  https://billing.example/FR001.pdf"), text);
        assertTrue(text.contains("7.25 €  ;  https://billing.example/FR002.pdf"), text);
        // The total is the sum of the lines above: 12.50 + 7.25 = 19.75.
        assertTrue(text.contains("PriceWithTax Total : 19.75 €"), text);
    }

    @Test
    void dnsRecordsAreListedAddedUpdatedAndDeleted() throws Exception {
        OvhApi api = api();
        assertTrue(pairs(api.listDnsARecords()).containsAll(List.of("www=192.0.2.10", "www=192.0.2.11", "mail=192.0.2.20")));
        assertTrue(pairs(api.listDnsCNameRecords()).contains("blog=www.company.example."));

        api.addDnsARecord("api", "192.0.2.30");
        api.addDnsCNameRecord("docs", "blog.company.example.");
        assertTrue(pairs(api.listDnsARecords()).contains("api=192.0.2.30"));

        // Updating www replaces both of its A records with the single new address, as checked
        // next.
        api.updateDnsARecord("www", "192.0.2.99");
        api.updateDnsCNameRecord("docs", "www.company.example.");
        List<String> a = pairs(api.listDnsARecords());
        assertTrue(a.contains("www=192.0.2.99") && !a.contains("www=192.0.2.10") && !a.contains("www=192.0.2.11"), a.toString());
        // assertEquals needs exactly these two CNAMEs in this order, with docs, added above, after
        // blog.
        assertEquals(List.of("blog=www.company.example.", "docs=www.company.example."), pairs(api.listDnsCNameRecords()));

        api.deleteDnsRecord("api", "A");
        assertTrue(!pairs(api.listDnsARecords()).contains("api=192.0.2.30"));
        // Deleting a record that does not exist returns an empty string rather than failing.
        assertEquals("", api.deleteDnsRecord("nothing", "A"));
        assertEquals("null", api.updateAllDnsRecord());
    }

    @Test
    void smsIsSentFromTheFixedSender() throws Exception {
        assertTrue(api().sendSms("+15550100099", "Server down").contains("\"ids\""));
        JsonObject job = (JsonObject) standIn.sms.get(standIn.sms.size() - 1).get("job");
        assertEquals("/sms/sms-account-placeholder/users/sms-user/jobs", standIn.sms.get(standIn.sms.size() - 1).get("path"));
        assertEquals("+15550100000", job.get("sender").getAsString());
        assertEquals("+15550100099", job.getAsJsonArray("receivers").get(0).getAsString());
        assertEquals("Server down", job.get("message").getAsString());
    }

    @Test
    void aWrongApplicationSecretIsRefused() {
        OvhApi api = new OvhApi(false, "app-key", "wrong-secret");
        api.setCK("consumer-key");
        api.init();
        // With a wrong secret, the call returns the refusal text instead of throwing, and no
        // record named evil is stored.
        assertTrue(api.addDnsARecord("evil", "192.0.2.66").contains("Invalid signature"));
        assertTrue(standIn.records.stream().noneMatch(r -> r.subDomain.equals("evil")));
    }
}
