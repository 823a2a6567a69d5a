package com.draroto.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stands for the items server's REST API under /rest/1/PROJECT: export of items as an XML file
 * through a job, the job's status and files, and import of such a file, whose items are created
 * again at the top level of their category, folders with all that they hold. Data file: {"user", "password", "projects": {PROJECT:
 * [{"id", "title", "folder"}]}}; an id such as TC-2 is item 2 of category TC, F-TC-3 is folder 3
 * of TC, and an item's folder is the id of the folder holding it.
 */
public class ItemsStandIn extends StandIn {

    public static class Item {
        public String id;
        public String title;
        public String folder;
    }

    static class Job {
        String xml;
        boolean failed;
        int polls;
    }

    static class Data {
        String user;
        String password;
        Map<String, List<Item>> projects;
    }

    private final Data data;
    private final List<Job> jobs = new ArrayList<>();

    public ItemsStandIn(String dataFile) {
        data = readData(dataFile, Data.class);
        data.projects.replaceAll((name, items) -> new CopyOnWriteArrayList<>(items));
    }

    /** The items of a project, as they stand. */
    public List<Item> items(String project) {
        return data.projects.get(project);
    }

    private static String category(String id) {
        return id.replaceAll("^F-", "").replaceAll("-\\d+$", "");
    }

    @Override
    protected void serve(HttpExchange exchange, String path, Map<String, String> query) throws Exception {
        if (!basicAuth(exchange, data.user, data.password)) {
            return;
        }
        String[] parts = path.split("/");
        List<Item> items = parts.length > 4 && parts[1].equals("rest") && parts[2].equals("1") ? data.projects.get(decode(parts[3])) : null;
        String action = items == null ? "" : parts[4];
        if (action.equals("export")) {
            Job job = new Job();
            StringBuilder xml = new StringBuilder("<export>");
            for (String id : query.get("itemList").split(",")) {
                Item item = items.stream().filter(i -> i.id.equals(id.trim())).findFirst().orElse(null);
                job.failed |= item == null;
                if (item != null) {
                    export(items, item, xml);
                }
            }
            job.xml = xml.append("</export>").toString();
            jobs.add(job);
            replyJson(exchange, 200, Map.of("jobId", jobs.size()));
        } else if (action.equals("job") && parts.length == 6) {
            Job job = jobs.get(Integer.parseInt(parts[5]) - 1);
            job.polls++;
            int progress = job.polls < 2 ? 50 : job.failed ? 102 : 100;
            List<Map<String, Object>> files = progress == 100 ? List.of(Map.of("jobFileId", 1, "visibleName", "export.xml", "internalPath", "job" + parts[5] + "/export.xml", "mimeType", "text/xml")) : List.of();
            replyJson(exchange, 200, Map.of("progress", progress, "jobFile", files));
        } else if (action.equals("job") && parts.length == 8 && parts[6].equals("file") && parts[7].equals("1")) {
            reply(exchange, 200, "text/xml", jobs.get(Integer.parseInt(parts[5]) - 1).xml);
        } else if (action.equals("import")) {
            String file = multipart(exchange).get("file").get(0);
            Element export = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(file.substring(file.indexOf('\n') + 1).getBytes(StandardCharsets.UTF_8))).getDocumentElement();
            List<String> created = new ArrayList<>();
            for (Node node = export.getFirstChild(); node != null; node = node.getNextSibling()) {
                create(items, (Element) node, null, created);
            }
            replyJson(exchange, 200, Map.of("created", created));
        } else if (action.equals("items")) {
            replyJson(exchange, 200, items);
        } else {
            replyJson(exchange, 404, Map.of("error", "Not found: " + path));
        }
    }

    /** Writes an item, or a folder with all that it holds, as XML. */
    private static void export(List<Item> items, Item item, StringBuilder xml) {
        String tag = item.id.startsWith("F-") ? "folder" : "item";
        xml.append("<").append(tag).append(" category=").append(attr(category(item.id))).append(" title=").append(attr(item.title)).append(">");
        items.stream().filter(i -> item.id.equals(i.folder)).forEach(i -> export(items, i, xml));
        xml.append("</").append(tag).append(">");
    }

    /**
     * Adds a copy of an exported item or folder, with the next number of its category, and of all
     * that it holds; their ids are added to created.
     */
    private static void create(List<Item> items, Element exported, String folder, List<String> created) {
        String category = exported.getAttribute("category");
        int next = items.stream().filter(i -> category(i.id).equals(category)).mapToInt(i -> Integer.parseInt(i.id.replaceAll(".*-", ""))).max().orElse(0) + 1;
        Item item = new Item();
        item.id = (exported.getTagName().equals("folder") ? "F-" : "") + category + "-" + next;
        item.title = exported.getAttribute("title");
        item.folder = folder;
        items.add(item);
        created.add(item.id);
        for (Node child = exported.getFirstChild(); child != null; child = child.getNextSibling()) {
            create(items, (Element) child, item.id, created);
        }
    }
}
