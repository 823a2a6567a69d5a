/*
 * Wraps a lower-level OVH client with calls for invoices, DNS records of one fixed zone, and SMS
 * sending. The constructor picks the base URL and leaves the consumer key unset. Callers then set
 * it with setCK and call init, the order that apiFactory in OvhMatrixConfig follows. Every request
 * goes through the shared apiLow. Reads are parsed with Gson or by splitting text, writes send
 * JSON bodies and return the reply string, and the update methods delete matching records before
 * adding new ones.
 */
package com.draroto.ovh;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.draroto.lib.LoggerConfig;
import com.draroto.ovh.struct.Bill;
import com.draroto.ovh.struct.SendMessage;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class OvhApi {
    /**
     * Built once in the constructor from the URL and keys; the consumer key starts as null and is
     * read and written only through getCK and setCK.
     */
    private final OvhApiLow apiLow;

    // Constants for sending SMS on ovh
    public static final String SMS_ACCOUNT = "sms-account-placeholder";
    public static final String SMS_USER = "sms-user";
    public static final String SMS_SENDER = "+15550100000";

    /**
     * The draroto.ovh.url system property, when set, overrides both defaults, so in that case the
     * canada flag has no effect on the URL.
     */
    public OvhApi(boolean canada, String AK, String AS) {
        String OVH_API;
        if (canada) {
            OVH_API = System.getProperty("draroto.ovh.url", "https://ca.api.ovh.com/1.0");
        } else {
            OVH_API = System.getProperty("draroto.ovh.url", "https://api.ovh.com/1.0");
        }
        apiLow = new OvhApiLow(OVH_API, AK, AS, null); //url,application key, application secret, Consumer key
    }

    public String getCK() {
        return apiLow.getCK();
    }
    public void setCK(String CK) {
        apiLow.setCK(CK);
    }

    public void init() {
        apiLow.init();
    }

    public String authenticate() {
        // Requests rights for GET, POST, PUT and DELETE on every path, plus a redirection address;
        // the URL that apiLow.auth returns is printed and also returned.
        String accessRules = "{\"accessRules\":["
                + "{   \"method\":\"GET\",   \"path\":\"/*\"},"
                + "{   \"method\":\"POST\",   \"path\":\"/*\"},"
                + "{   \"method\":\"PUT\",   \"path\":\"/*\"},"
                + "{   \"method\":\"DELETE\",   \"path\":\"/*\"}"
                + "],\"redirection\":\"https://svnplugin.example/\"}";
        String authurl = apiLow.auth(accessRules);
        System.out.println(authurl);
        return authurl;
    }

    public void getInvoices() {
        String bills = apiLow.get("/me/bill");
        Gson gson = new GsonBuilder().setDateFormat("YYYY-MM-DD'T'hh:mm:ss").create();
        Type type = new TypeToken<List<String>>() {
        }.getType();
        List<String> billsList = gson.fromJson(bills, type);
        double priceTot = 0;

        // Fetches each bill by id and adds up its taxed value; for bills of 10.5 and 4.5 the
        // printed total is 15.0 followed by a euro sign.
        for (String billId : billsList) {
            String billDetail = apiLow.get("/me/bill/" + billId);
            Type billType = new TypeToken<Bill>() {
            }.getType();
            Bill bill = gson.fromJson(billDetail, billType);
            priceTot += bill.priceWithTax.value;

            System.out.println(bill.priceWithTax.text + "  ;  " + bill.pdfUrl);
        }
        System.out.println("\nPriceWithTax Total : " + priceTot + " \u20ac");
    }

    public String[] listDns() {
        String aList = apiLow.get("/domain/zone/company.example/export");
        // Splits on the literal two-character sequence of a backslash and n, not on real line
        // breaks.
        String[] records = StringUtils.splitByWholeSeparator(aList, "\\n");

        return records;
    }

    public ArrayList<String[]> listDnsARecords() {
        ArrayList<String[]> ret = new ArrayList<>();

        String[] allLines = listDns();
        for (String s : allLines) {
            if (s.contains(" IN A ")) {
                String[] parts = StringUtils.splitByWholeSeparator(s, " IN A ");
                if (parts.length > 1) {
                    String sub = parts[0].trim();
                    if (sub.length() > 0) {
                        String ip = parts[1].replace("\"", "").trim();
                        String[] toAdd = {sub, ip};
                        ret.add(toAdd);
                    }
                }
            }
        }

        return ret;
    }

    public ArrayList<String[]> listDnsCNameRecords() {
        ArrayList<String[]> ret = new ArrayList<>();

        String[] allLines = listDns();
        for (String s : allLines) {
            // Same parsing as the A list but with the CNAME marker; a target written in quotes is
            // stored without them.
            if (s.contains(" IN CNAME ")) {
                String[] parts = StringUtils.splitByWholeSeparator(s, " IN CNAME ");
                if (parts.length > 1) {
                    String sub = parts[0].trim();
                    if (sub.length() > 0) {
                        String target = parts[1].replace("\"", "").trim();
                        String[] toAdd = {sub, target};
                        ret.add(toAdd);
                    }
                }
            }
        }

        return ret;
    }

    public String addDnsARecord(String subDomain, String ipAddress) {
        String url = "/domain/zone/company.example/record";
        // Built with Gson so that the values are escaped properly
        JsonObject json = new JsonObject();
        json.addProperty("fieldType", "A");
        json.addProperty("subDomain", subDomain);
        json.addProperty("target", ipAddress);
        String body = json.toString();
        LoggerConfig.getLogger().info("Adding DNS record: {}", body);
        return apiLow.post(url, body);
    }

    public String addDnsCNameRecord(String subDomain, String target) {
        String url = "/domain/zone/company.example/record";
        // Built with Gson so that the values are escaped properly
        JsonObject json = new JsonObject();
        json.addProperty("fieldType", "CNAME");
        json.addProperty("subDomain", subDomain);
        json.addProperty("target", target);
        String body = json.toString();
        LoggerConfig.getLogger().info("Adding DNS record: {}", body);
        return apiLow.post(url, body);
    }

    /**
     * Asks the zone for the ids of records that match both the type and the subdomain; both values
     * go into the query string exactly as given.
     */
    private String[] getDnsRecordIds(String subDomain, String type) {
        String url = "/domain/zone/company.example/record?fieldType="+type+"&subDomain=" + subDomain;
        String answer = apiLow.get(url);

        // The answer is format [ 123 ,  345, 456, ...]
        // We remove any '['/']' and split by ','
        String keys = answer.replace("[", "").replace("]", "");
        // An empty reply or "[]" gives an empty array, so deleteDnsRecord then deletes nothing.
        // Spaces around the ids are stripped.
        return StringUtils.stripAll(StringUtils.split(keys, ','));
    }

    private String deleteDnsId(String id) {
        String url = "/domain/zone/company.example/record/" + id;
        return apiLow.delete(url);
    }

    /**
     * Deletes each id found, one request per id, and joins the replies into one string; with no
     * matches no request is sent and the empty string is returned.
     */
    public String deleteDnsRecord(String subDomain, String type) {
        String ret = "";
        String[] all = getDnsRecordIds(subDomain, type);
        if (all != null) {
            for (String oneId : all) {
                ret += deleteDnsId(oneId);
            }
        }
        return ret;
    }

    // Update the DNS from Nameserver Zone setting
    public String updateAllDnsRecord() {
        String url = "/domain/zone/company.example/refresh";
        return apiLow.post(url, null);
    }

    public String updateDnsARecord(String subDomain, String ipAddress) {
        // Deletes first so that A records already present for this subdomain are removed before
        // the new one is posted; the delete replies are dropped and only the add reply is
        // returned.
        deleteDnsRecord(subDomain, "A");
        return addDnsARecord(subDomain, ipAddress);
    }

    public String updateDnsCNameRecord(String subDomain, String target) {
        // Same delete-then-add order as the A update, applied to CNAME records.
        deleteDnsRecord(subDomain, "CNAME");
        return addDnsCNameRecord(subDomain, target);
    }

    public String sendSms(String destination, String message) {
        String account = SMS_ACCOUNT;
        String user = SMS_USER;

        // Account and user come from the class constants, so every message goes through the same
        // account, user and sender.
        String url = "/sms/" + account + "/users/" + user + "/jobs";

        SendMessage mess = new SendMessage();
        // init fills the fixed defaults (UTF-8, high priority, a validity of 2880 and the rest)
        // before the sender, the single receiver and the text are set.
        mess.init();

        mess.sender = SMS_SENDER;
        ArrayList<String> receivers = new ArrayList<>();
        receivers.add(destination);
        mess.receivers = receivers;
        mess.message = message;

        Gson gson = new Gson();
        // The SerializedName annotation makes theClass appear under the JSON key class.
        String body = gson.toJson(mess);
        LoggerConfig.getLogger().info("Adding DNS record: {}", body);

        return apiLow.post(url, body);
    }
}
