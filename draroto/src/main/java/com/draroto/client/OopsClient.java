package com.draroto.client;

import com.draroto.lib.LoggerConfig;
import com.draroto.lib.MatrixLibException;
import com.draroto.lib.WebUtil;
import com.draroto.lib.XmlUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Does all the calls to the Oops REST web service
 * Example of URL: &lt;oops master&gt;/rest/config?slavehostname=&lt;slave host&gt;
 */
public class OopsClient {

	/**
	 * Null when built with the two-argument constructor; every use of it checks for null first.
	 */
	private final Logger logger;

	private final String username;

	private final String password;

	public static final String OOPS_MASTER_URL = "https://oops.vendor.example";

	/**
	 * @param username for access
	 * @param password for access
	 */
	public OopsClient(String username, String password) {
		// Without a logger, getStatus and getMachineDetailed only throw and log nothing here.
		logger = null;
		this.username = username;
		this.password = password;
	}

	/**
	 * @param logger   for log
	 * @param username for access
	 * @param password for access
	 */
	public OopsClient(Logger logger, String username, String password) {
		this.logger = logger;
		this.username = username;
		this.password = password;
	}

	/**
	 * Get the configuration of a slave host from the master
	 *
	 * @param masterUrl      The oops master url, or during tests, http://localhost:9008
	 * @param slaveHostName the slave host name
	 * @return as parsed XML structure
	 */
	public Document getConfig(String masterUrl, String slaveHostName) throws MatrixLibException {
		try {
			// slaveHostName is appended as given, so it must already be safe in a query.
			URL fullUrl = new URL(masterUrl + "/rest/config?slavehostname=" + slaveHostName);

			WebUtil webUtil = new WebUtil();
			String ret = webUtil.getTextFromWebBasicAuth(fullUrl, username, password);

			// An answer that is not XML surfaces as a MatrixLibException wrapping the
			// XmlUtilException.
			Document doc = XmlUtil.stringToXmlDoc(ret);
			return doc;
		} catch (IOException ex) {
			throw new MatrixLibException(ex, "OopsClient.getConfig - IO");
		} catch (XmlUtil.XmlUtilException ex) {
			throw new MatrixLibException(ex, "OopsClient.getConfig - XML");
		}
	}

	/**
	 * Do the call for the status of a specific service or instance or other limiting criterias
	 *
	 * @param oopsUrl       The oops server base url, /rest/status is appended
	 * @param query The search string, for instance "service=draroto&customer=..."
	 * @return as parsed XML structure
	 */
	public Document getStatus(String oopsUrl, String query) throws MatrixLibException {
		try {
			// query goes in raw after the '?', so the caller builds and encodes all of it, e.g.
			// level=2&customer=c1&service=draroto.
			URL fullUrl = new URL(oopsUrl + "/rest/status?" + query);

			WebUtil webUtil = new WebUtil();
			// Same 120 delay as getFile; the other calls keep the WebUtil default.
			webUtil.setDelay(120);
			String ret = webUtil.getTextFromWebBasicAuth(fullUrl, username, password);

			Document doc = XmlUtil.stringToXmlDoc(ret);
			return doc;
		} catch (IOException ex) {
			// Logs only when a logger was given; the exception is thrown either way.
			if (this.logger != null) {
				this.logger.error("IOException in getStatus{} for {}", query, oopsUrl);
			}
			throw new MatrixLibException(ex, "OopsClient.getStatus - IO");
		} catch (XmlUtil.XmlUtilException ex) {
			if (this.logger != null) {
				this.logger.error("XMLException in getStatus{} for {}", query, oopsUrl);
			}
			throw new MatrixLibException(ex, "OopsClient.getStatus - XML");
		}
	}

	/**
	 * Do the call for the status of a specific service or instance or other limiting criterias
	 *
	 * @param oopsUrl     The oops server base url, /rest/status is appended
	 * @param statusLevel the status level
	 * @return as parsed XML structure
	 */
	public Document getStatus(String oopsUrl, int statusLevel) throws MatrixLibException {
		// Example: statusLevel 0 sends /rest/status?level=0, which getAllInstances relies on.
		return getStatus(oopsUrl, "level=" + statusLevel);
	}

	/**
	 * Detailed status for a machine
	 *
	 * @param oopsUrl  The oops server base url, /rest/status is appended
	 * @param customer the customer
	 * @param service  for instance draroto
	 * @return The XML document for status level 2
	 */
	public Document getStatusDetailed(String oopsUrl, String customer, String service) throws MatrixLibException {
		if (logger != null) {
			logger.info("Asking details status for customer {}, service {} to {}", customer, service, oopsUrl);
		}
		// customer and service go into the query unencoded.
		Document doc = getStatus(oopsUrl, "level=2&customer=" + customer + "&service=" + service);
		return doc;
	}

	/**
	 * Retrieve one of the logs, using path instead of service and customer
	 *
	 * @param oopsUrl      The oops server base url, /rest/log is appended
	 * @param oneLog   The path relative to the debug directory of the slave
	 * @param nbLines Number of lines to retrieve
	 * @return the log extract
	 */
	public String getLog(String oopsUrl, String oneLog, int nbLines) throws MatrixLibException {
		try {
			// nbLines and oneLog go in as given; a path holding & or spaces must be encoded by the
			// caller.
			URL fullUrl = new URL(oopsUrl + "/rest/log?nbLines=" + nbLines + "&path=" + oneLog);

			WebUtil webUtil = new WebUtil();
			String ret = webUtil.getTextFromWebBasicAuth(fullUrl, username, password);

			return ret;
		} catch (IOException ex) {
			throw new MatrixLibException(ex, "OopsClient.getStatus - IO");
		}
	}

	/**
	 * Get the filtered log as XML
	 */
	public Document getLogFilter(String oopsUrl, String needle, String service, String customer) throws MatrixLibException {
		try {
			// needle, service and customer are not encoded, so each must be query-safe.
			URL fullUrl = new URL(oopsUrl + "/rest/logfilter"
					+ "?needle=" + needle
					+ "&service=" + service
					+ "&customer=" + customer
			);

			WebUtil webUtil = new WebUtil();
			String ret = webUtil.getTextFromWebBasicAuth(fullUrl, username, password);

			Document doc = XmlUtil.stringToXmlDoc(ret);

			return doc;
		} catch (IOException ex) {
			throw new MatrixLibException(ex, "OopsClient.getLogFilter - IO");
		} catch (XmlUtil.XmlUtilException ex) {
			throw new MatrixLibException(ex, "OopsClient.getLogFilter - XML");
		}
	}

	/**
	 * Post a service to a web server
	 * Will update the service status
	 *
	 * @param oopsUrl          the oops master url, or http://localhost:9008
	 * @param service        for instance draroto
	 * @param customer       the customer
	 * @param step           for instance preInstance
	 * @param optionalXmlBody optional XML body, can be null
	 */
	public Document postService(String oopsUrl, String service, String customer, String step, String optionalXmlBody) throws MatrixLibException {
		try {
			// service, customer and step are appended unencoded.
			URL fullUrl = new URL(oopsUrl + "/rest/service"
					+ "?service=" + service
					+ "&customer=" + customer
					+ "&step=" + step);
			if (this.logger != null) {
				this.logger.debug("Before POST {}", fullUrl);
			}
			WebUtil webUtil = new WebUtil();
			// optionalXmlBody may be null, but the answer must still be XML or parsing fails.
			String ret = webUtil.postTextToWebBasicAuth(fullUrl, username, password, optionalXmlBody, "text/xml");

			Document doc = XmlUtil.stringToXmlDoc(ret);
			return doc;
		} catch (IOException | XmlUtil.XmlUtilException ex) {
			// Both IO and XML failures are logged through LoggerConfig, even when this.logger is
			// set.
			LoggerConfig.getLogger().error("OopsClient postService error", ex);
			throw new MatrixLibException(ex, "OopsClient.postService - IO");
		}
	}

	/**
	 * Retrieve one file from the GIT repository, using service and customer
	 *
	 * @param masterUrl          the oops master url, or http://localhost:9008
	 * @param service        Like matrixjira
	 * @param customer       the customer, can be null
	 * @param file           Like tomcat-datasources.xml
	 * @param localFolder    Where to put the file locally
	 * @param localFileName Like tomcat-datasources.xml-prod
	 */
	public void getFile(String masterUrl, String service, String customer,
			String file, String localFolder, String localFileName) throws MatrixLibException {
		try {
			String urlS = masterUrl + "/rest/file"
					+ "?service=" + service
					+ "&file=" + file;
			// customer is optional: when null the parameter is left out entirely.
			if (customer != null) {
				urlS += "&customer=" + customer;
			}
			URL fullUrl = new URL(urlS);

			WebUtil webUtil = new WebUtil();
			webUtil.setDelay(120);
			// The file is written to localFolder/localFileName, which can differ from the remote
			// file name.
			File localFile = new File(localFolder, localFileName);
			webUtil.getFileFromWebBasicAuth(fullUrl, username, password, localFile);

		} catch (IOException ex) {
			throw new MatrixLibException(ex, "OopsClient.getConfig - IO");
		}
	}

	/**
	 * Small function to analyse the overall status XML to be clearer for JAVA callers
	 *
	 * @param doc     The complete XML document
	 * @param machine for instance slave3
	 * @return The baseUrl of the oops instance on that machine; throws if not found
	 */
	public String getSlaveOopsFromGeneralStatus(Document doc, String machine) throws MatrixLibException {
		// Read at status level
		for (Element status = XmlUtil.getFirstChildElement(doc.getDocumentElement(), "status"); status != null; status = XmlUtil.getNextSiblingElement(status, "status")) {
			// Only the first status element with a matching hostname is examined.
			if (status.getAttribute("hostname").equals(machine)) {
				// Read at instance_status level
				for (Element instanceStatus = XmlUtil.getFirstChildElement(status, "instance_status");
						instanceStatus != null; instanceStatus = XmlUtil.getNextSiblingElement(instanceStatus, "instance_status")) {
					// The first oops instance on that machine wins.
					if (instanceStatus.getAttribute("service").equals("oops")) {
						return instanceStatus.getAttribute("baseUrl");
					}
				}
				// The machine was found but has no oops instance.
				throw new MatrixLibException("Not found 1");
			}
		}
		// No status element has that hostname.
		throw new MatrixLibException("Not found 2");
	}

	/**
	 * Get the detailed status of one machine
	 *
	 * @param oopsUrl as http://localhost:8009
	 * @return XML doc with the machine details
	 */
	public Document getMachineDetailed(String oopsUrl) throws MatrixLibException {
		try {
			URL fullUrl = new URL(oopsUrl + "/rest/machine");

			WebUtil webUtil = new WebUtil();
			String ret = webUtil.getTextFromWebBasicAuth(fullUrl, username, password);

			Document doc = XmlUtil.stringToXmlDoc(ret);
			return doc;
		} catch (IOException ex) {
			if (this.logger != null) {
				this.logger.error("IOException in getMachine for {}", oopsUrl);
			}
			throw new MatrixLibException(ex, "OopsClient.getMachine - IO");
		} catch (XmlUtil.XmlUtilException ex) {
			if (this.logger != null) {
				this.logger.error("XMLException in getMachine for {}", oopsUrl);
			}
			throw new MatrixLibException(ex, "OopsClient.getMachine - XML");
		}
	}

	/**
	 * Get the list of slave machines for a specific service, based on oops slave master
	 *
	 * @param oopsUrl the oops server base url, the level 0 status is queried
	 * @param service The service we want, for instance draroto
	 * @param username for access
	 * @param password for access
	 * @return a list of slave base urls
	 */
	public static ArrayList<String> getAllInstances(String oopsUrl, String service, String username, String password) throws MatrixLibException {
		ArrayList<String> serviceList = new ArrayList<>();
		// Throwaway client without a logger, so failures are only thrown.
		OopsClient cli = new OopsClient(username, password);
		// The level 0 document is read as status elements with instance_status children.
		Document statusDoc = cli.getStatus(oopsUrl, 0);
		// Read at status level
		for (Element machine = XmlUtil.getFirstChildElement(statusDoc.getDocumentElement(), "status");
				machine != null; machine = XmlUtil.getNextSiblingElement(machine, "status")) {
			// Read at instance_status level
			for (Element instance = XmlUtil.getFirstChildElement(machine, "instance_status");
					instance != null; instance = XmlUtil.getNextSiblingElement(instance, "instance_status")) {

				String serviceAtt = instance.getAttribute("service");
				// service must be non-null; matches from all machines are collected in document
				// order.
				if (service.equals(serviceAtt)) {
					serviceList.add(instance.getAttribute("baseUrl"));
				}
			}
		}
		return serviceList;
	}

	/**
	 * Get the list of slave machines for a specific service, based on oops slave master
	 *
	 * @param oopsUrl    the oops server base url, the level 0 status is queried
	 * @param service    The service we want, for instance draroto
	 * @param machineUrl the machine host name
	 * @param username   for access
	 * @param password   for access
	 * @return a list of slave base urls
	 */
	public static ArrayList<String> getAllInstancesForMachine(String oopsUrl, String service, String machineUrl, String username, String password) throws MatrixLibException {
		ArrayList<String> serviceList = new ArrayList<>();
		OopsClient cli = new OopsClient(username, password);
		Document statusDoc = cli.getStatus(oopsUrl, 0);
		// Read at status level
		for (Element machine = XmlUtil.getFirstChildElement(statusDoc.getDocumentElement(), "status");
				machine != null; machine = XmlUtil.getNextSiblingElement(machine, "status")) {
			String thisMachine = machine.getAttribute("hostname");
			// Only the first machine with that hostname is used; break skips any later duplicate.
			// The list is empty when none matches.
			if (machineUrl.equals(thisMachine)) {
				// Read at instance_status level
				for (Element instance = XmlUtil.getFirstChildElement(machine, "instance_status");
						instance != null; instance = XmlUtil.getNextSiblingElement(instance, "instance_status")) {
					String serviceAtt = instance.getAttribute("service");
					if (service.equals(serviceAtt)) {
						serviceList.add(instance.getAttribute("baseUrl"));
					}
				}
				break;
			}
		}
		return serviceList;
	}


	/**
	 * Post new status text to OOPS
	 *
	 * @param masterUrl How to contact the oops master (or http://localhost:9008)
	 * @param job   The running job Id
	 * @param step  The step that changes status, like 3
	 * @param label      For instance "Preparing UML"
	 * @param progress   0% is at beginning of a step, 100% is at end of this one
	 * @param error      In case of error in the running method, otherwise null
	 */
	public String updateJob(String masterUrl, int job, int step, String label, int progress, String error) throws MatrixLibException {
		try {
			// label is URL-encoded as UTF-8; masterUrl, job, step and progress go in as given.
			String fullUrl = masterUrl + "/rest/job?job=" + job
					+ "&step=" + step
					+ "&label=" + URLEncoder.encode(label, "UTF-8")
					+ "&progress=" + progress;
			if (error != null) {
				fullUrl += "&error=" + URLEncoder.encode(error, "UTF-8");
			}
			URL url = new URL(fullUrl);

			WebUtil webUtil = new WebUtil();
			String ret = webUtil.getTextFromWebBasicAuth(url, this.username, this.password);
			return ret;
		} catch (IOException ex) {
			throw new MatrixLibException(ex, "OopsClient.getConfig - IO");
		}
	}


	/**
	 * Simulate web post from HTML documentation form, should do everything a normal posting would do
	 *
	 * @param masterUrl How to contact the oops master (or http://localhost:9008)
	 * @param email          contact
	 * @param company        contact
	 * @param project        contact
	 * @param user           contact
	 * @param ip             contact
	 * @param comment        that would be normally there
	 * @return the server answer
	 */
	public String postWebFormBetaMatrix(String masterUrl, String email, String company, String project, String user, String ip, String comment) throws MatrixLibException {
		try {
			// Every value is URL-encoded, so none may be null, since URLEncoder.encode throws on
			// null.
			URL fullUrl = new URL(masterUrl + "/rest/fillBetaFormMatrix?"
					+ "email=" + URLEncoder.encode(email, "UTF-8")
					+ "&company=" + URLEncoder.encode(company, "UTF-8")
					+ "&project=" + URLEncoder.encode(project, "UTF-8")
					+ "&user=" + URLEncoder.encode(user, "UTF-8")
					+ "&ip=" + URLEncoder.encode(ip, "UTF-8")
					+ "&comment=" + URLEncoder.encode(comment, "UTF-8")
			);
			WebUtil webUtil = new WebUtil();
			// No body; an empty content type is passed rather than null.
			String ret = webUtil.postTextToWebBasicAuth(fullUrl, username, password, null, "");
			return ret;
		} catch (IOException ex) {
			throw new MatrixLibException(ex, "OopsClient.postWebFormBetaMatrix - IO");
		}
	}

	/**
	 * Calls oops with the email validation
	 *
	 * @param masterUrl How to contact the oops master (or http://localhost:9008)
	 * @param validateKey for validation phase
	 * @return the answer text page to show to the user
	 */
	public String putValidateEmail(String masterUrl, String validateKey) throws MatrixLibException {
		try {
			// validateKey is appended unencoded; the answer text is returned for display to the
			// user.
			URL fullUrl = new URL(masterUrl + "/rest/validateKey?key=" + validateKey);
			WebUtil webUtil = new WebUtil();
			String ret = webUtil.putTextToWebBasicAuth(fullUrl, username, password);
			return ret;
		} catch (IOException ex) {
			throw new MatrixLibException(ex, "OopsClient.putValidateEmail - IO");
		}
	}


}
