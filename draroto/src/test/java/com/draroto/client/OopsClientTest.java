/*
 * Runs OopsClient against an OopsStandIn: its url() is passed as the master address to each call,
 * and its received list records each request's path, query and body so the tests can check what
 * was sent. A client built with the two-argument constructor and a wrong password must fail with
 * MatrixLibException. The last test also starts a contacts server and two links servers, each
 * given a key such as draroto.links.url, and checks which of them ContactsClient and
 * MatrixJiraClient reach.
 */
package com.draroto.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draroto.TestSupport;
import com.draroto.lib.MatrixLibException;
import com.draroto.stubs.ContactsStandIn;
import com.draroto.stubs.LinksStandIn;
import com.draroto.stubs.OopsStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class OopsClientTest {

	private final OopsStandIn oops = TestSupport.standIn(OopsStandIn::new, "oops.json", null, null);
	private final OopsClient client = new OopsClient(org.slf4j.LoggerFactory.getLogger("test"), "oops", "oops-password");

	/**
	 * Returns the query map of the most recent request to path. reduce((a, b) -> b) keeps the last
	 * match, and get() throws NoSuchElementException when no request to path was recorded.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, String> lastQuery(String path) {
		return (Map<String, String>) oops.received.stream().filter(r -> r.get("path").equals(path)).reduce((a, b) -> b).get().get("query");
	}

	@Test
	void configStatusAndMachineAreReadAsXml() throws Exception {
		assertEquals("slave1", client.getConfig(oops.url(), "slave1").getDocumentElement().getAttribute("hostname"));
		assertEquals("2", client.getStatus(oops.url(), "level=2&customer=acme&service=draroto").getDocumentElement().getAttribute("level"));
		// Filtering by customer globex and service draroto must leave exactly one instance_status
		// element, and that element carries the instance's baseUrl.
		Document detailed = client.getStatusDetailed(oops.url(), "globex", "draroto");
		assertEquals(1, detailed.getElementsByTagName("instance_status").getLength());
		assertEquals("https://globex.draroto.example", ((org.w3c.dom.Element) detailed.getElementsByTagName("instance_status").item(0)).getAttribute("baseUrl"));
		assertEquals("24G", client.getMachineDetailed(oops.url()).getDocumentElement().getAttribute("memory"));

		// Failures must surface as MatrixLibException, not as a document: a wrong password fails
		// for both getConfig and the int overload of getStatus, and so does the host name broken.
		assertThrows(MatrixLibException.class, () -> new OopsClient("oops", "wrong").getConfig(oops.url(), "slave1"));
		assertThrows(MatrixLibException.class, () -> client.getConfig(oops.url(), "broken"));
		assertThrows(MatrixLibException.class, () -> new OopsClient("oops", "wrong").getStatus(oops.url(), 0));
	}

	@Test
	void instancesAreFoundInTheGeneralStatus() throws Exception {
		assertEquals(List.of("https://acme.draroto.example", "https://globex.draroto.example", "https://initech.draroto.example", "https://late.draroto.example"),
				OopsClient.getAllInstances(oops.url(), "draroto", "oops", "oops-password"));
		// Restricting the search to machine slave1 keeps two of the four instances, acme and
		// globex.
		assertEquals(List.of("https://acme.draroto.example", "https://globex.draroto.example"),
				OopsClient.getAllInstancesForMachine(oops.url(), "draroto", "slave1", "oops", "oops-password"));
		Document status = client.getStatus(oops.url(), 0);
		// The slave address is read from a status document that was already fetched, so the one
		// getStatus result serves every lookup below.
		assertEquals("http://slave1.example:9008", client.getSlaveOopsFromGeneralStatus(status, "slave1"));
		// The two missing slaves give different messages, Not found 1 and Not found 2, so the
		// method tells apart two ways a slave can be absent.
		assertEquals("Not found 1", assertThrows(MatrixLibException.class, () -> client.getSlaveOopsFromGeneralStatus(status, "slave2")).getMessage());
		assertEquals("Not found 2", assertThrows(MatrixLibException.class, () -> client.getSlaveOopsFromGeneralStatus(status, "slave9")).getMessage());
	}

	@Test
	void logsFilesJobsAndFormsReachTheMaster() throws Exception {
		assertEquals("connect slave2\nready", client.getLog(oops.url(), "debug/oops.log", 2));
		assertEquals(2, client.getLogFilter(oops.url(), "ERROR", "draroto", "acme").getElementsByTagName("line").getLength());
		assertEquals("done", client.postService(oops.url(), "draroto", "acme", "preInstance", "<options/>").getDocumentElement().getAttribute("status"));
		assertEquals("<options/>", oops.received.stream().filter(r -> r.get("path").equals("/rest/service")).reduce((a, b) -> b).get().get("body"));

		Path folder = Files.createTempDirectory("oops");
		// getFile writes into the given folder under the given file name. A null customer must
		// fetch the default file, as default.xml shows.
		client.getFile(oops.url(), "draroto", "acme", "tomcat-datasources.xml", folder.toString(), "acme.xml");
		client.getFile(oops.url(), "draroto", null, "tomcat-datasources.xml", folder.toString(), "default.xml");
		assertEquals("<Resource name=\"acme\"/>", Files.readString(folder.resolve("acme.xml")));
		assertEquals("<Resource name=\"default\"/>", Files.readString(folder.resolve("default.xml")));

		// updateJob sends its arguments as query parameters of /rest/job. A null error leaves the
		// error key out entirely, as the second Map.of shows, rather than sending it empty.
		assertEquals("OK", client.updateJob(oops.url(), 7, 3, "Preparing UML", 50, "Disk full"));
		assertEquals(Map.of("job", "7", "step", "3", "label", "Preparing UML", "progress", "50", "error", "Disk full"), lastQuery("/rest/job"));
		client.updateJob(oops.url(), 7, 4, "Done", 100, null);
		assertEquals(Map.of("job", "7", "step", "4", "label", "Done", "progress", "100"), lastQuery("/rest/job"));

		// The fourth argument contains an ampersand and must come back whole in the thank-you
		// text. The comment is checked in the recorded query.
		assertEquals("Thank you, Ann & co", client.postWebFormBetaMatrix(oops.url(), "ann@c.example", "ACME", "P1", "Ann & co", "192.0.2.1", "Hi!"));
		assertEquals("Hi!", lastQuery("/rest/fillBetaFormMatrix").get("comment"));
		assertEquals("Your e-mail is validated", client.putValidateEmail(oops.url(), "valid-key"));
		assertEquals("Unknown key", client.putValidateEmail(oops.url(), "other"));
	}

	@Test
	void visitsAndLinksReachTheirServers() throws Exception {
		ContactsStandIn contacts = TestSupport.standIn(ContactsStandIn::new, "contacts.json", "draroto.contacts.url", "");
		LinksStandIn links = TestSupport.standIn(LinksStandIn::new, "links.json", "draroto.links.url", "");
		LinksStandIn linksC = TestSupport.standIn(LinksStandIn::new, "links.json", "draroto.links-c.url", "");

		assertTrue(new ContactsClient().postVisit("u1", "/docs/a b?x=1", "192.0.2.7").startsWith("<visit"));
		assertEquals(Map.of("mr.u", "u1", "path", "/docs/a b?x=1", "ip", "192.0.2.7"), contacts.visits.get(contacts.visits.size() - 1));
		new ContactsClient().postVisitOtherThread("u2", "/threaded", "192.0.2.8");
		// The threaded call gives nothing back to check, so the test waits with TestSupport.await
		// until the /threaded visit appears.
		TestSupport.await(() -> contacts.visits.stream().anyMatch(v -> v.get("path").equals("/threaded")));

		// MatrixJiraClient(false) must send to links and MatrixJiraClient(true) to linksC. Both
		// servers read the same links.json, so only their recorded links tell them apart.
		assertTrue(new MatrixJiraClient(false).addLink(12, "MP", "R1", 123, "X-44").contains("\"matrixItem\":\"R1\""));
		new MatrixJiraClient(true).addLink(13, "MP", "R2", 124, "X-45");
		assertEquals(List.of("R1"), links.links.stream().map(l -> l.get("matrixItem")).toList());
		assertEquals(List.of("R2"), linksC.links.stream().map(l -> l.get("matrixItem")).toList());
	}
}
