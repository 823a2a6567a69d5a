/*
 * Clones a set of items within one project of a remote service by exporting them and importing the
 * resulting file back into the same project. main parses and checks the command-line flags, then
 * builds a MatrixCloner and calls doClone. doClone creates the REST client through init, starts an
 * export job and polls its status once a second for up to MAX_WAIT_SEC seconds. It then downloads
 * the job's last file to export.xml in the working directory and imports that file. Failures
 * surface as MatrixLibException or InterruptedException, which main prints.
 */
package com.draroto.cloner;

import com.draroto.client.matrixrestclient.MatrixRestClient;
import com.draroto.client.matrixrestclient.struct.JobId;
import com.draroto.client.matrixrestclient.struct.JobStatus;
import com.draroto.lib.MatrixLibException;

import java.io.File;

import org.apache.commons.lang.StringUtils;

public class MatrixCloner {

  String instance, project, itemList, user, password;
  MatrixRestClient client;

  /**
   * Upper bound on polling iterations; each waits one second, so the export gets roughly 30
   * seconds plus request time.
   */
  private final static int MAX_WAIT_SEC = 30;

  public static void usage() {
    System.out.println("USAGE: ");
    System.out.println("MatrixCloner --instance=xyz.reqhost.example --project=XYZ --itemList=TC-2,F-TC-3 --user=xxx --password=xxx");
    System.out.println("\titemList can be any list of items, in any category. Each item will be cloned at the top level of the category");
    System.out.println("\tKeep the list of library jar in a folder 'lib' at this level");    
  }

  public static void main(String[] args) {
    String itemList = "";
    String instance = "";
    String project = "";
    String user = "";
    String password = "";

    // Usage is printed but parsing continues; with under three arguments at least three flags are
    // absent, so the empty-value checks below end the run.
    if (args.length < 3) {
      usage();
    }
    for (String arg : args) {
      // Splits with a limit of 2 so that values such as passwords keep any '=' they contain.
      // An argument without '=' and a value is unknown.
      String[] split = arg.split("=", 2);
      // Mapping malformed arguments to the empty key sends them to the default branch; for example
      // "--user" alone splits into one element and stops the program.
      switch (split.length == 2 ? split[0] : "") {
        case "--project":
          project = split[1];
          break;
        case "--instance":
          instance = split[1];
          break;
        case "--itemList":
          itemList = split[1];
          break;
        case "--user":
          user = split[1];
          break;
        case "--password":
          password = split[1];
          break;
        default:
          System.out.println("Unknown argument: " + arg);
          usage();
          return;
      }
    }

    // Every missing flag is reported before returning, so one run lists all of them.
    if (StringUtils.isEmpty(project)) {
      System.out.println("Missing --project");
    }
    if (StringUtils.isEmpty(instance)) {
      System.out.println("Missing --instance");
    }
    if (StringUtils.isEmpty(itemList)) {
      System.out.println("Missing --itemList");
    }
    if (StringUtils.isEmpty(user)) {
      System.out.println("Missing --user");
    }
    if (StringUtils.isEmpty(password)) {
      System.out.println("Missing --password");
    }
    if (StringUtils.isEmpty(project) || StringUtils.isEmpty(instance) || StringUtils.isEmpty(itemList) || StringUtils.isEmpty(user) || StringUtils.isEmpty(password)) {
      return;
    }

    MatrixCloner cloner = new MatrixCloner(instance, project, itemList, user, password);
    try {
      cloner.doClone();
    } catch (MatrixLibException | InterruptedException ex) {
      System.out.println("Exception " + ex.getMessage());
    }

  }

  public MatrixCloner(String instance, String project, String itemList, String user, String password) {
    this.instance = instance;
    this.project = project;
    this.itemList = itemList;
    this.user = user;
    this.password = password;
  }

  private void doClone() throws MatrixLibException, InterruptedException {
    // init must run first, because every later step uses the client it creates.
    init();

    JobId jobId = client.exportItems(project, itemList);
    System.out.println("Item export initiated");
    JobStatus jobStatus = client.getJobStatus(project, jobId.getJobId());
    int nbSec = 0;
    // Progress of 100 or more ends the loop early; a job reaching 100 on the fourth poll exits
    // with nbSec equal to 4.
    while (jobStatus.getProgress() < 100 && nbSec < MAX_WAIT_SEC) {
      Thread.sleep(1000);
      jobStatus = client.getJobStatus(project, jobId.getJobId());
      nbSec++;
    }
    // Below 100 means the timeout was reached; 100 and 101 pass as success, and anything above 101
    // is treated as a failed export.
    if (jobStatus.getProgress() < 100) {
      throw new MatrixLibException("Error: the export takes too long");
    } else if (jobStatus.getProgress() > 101) {
      throw new MatrixLibException("Error: the export did not succeed");
    }
    System.out.println("Export is ready");

    int nbFile = jobStatus.getJobFile().size();
    if (nbFile < 1) {
      throw new MatrixLibException("Error: the export did not produce any file");
    }
    // Only the last file listed by the job is fetched; its id selects the file getJobFile
    // downloads.
    int fileId = jobStatus.getJobFile().get(nbFile - 1).getJobFileId();
    // The download is written to this relative path and read back from it for the import, so it
    // resolves against the working directory.
    String xmlFileName = "export.xml";
    client.getJobFile(project, jobId.getJobId(), fileId, xmlFileName);
    System.out.println("File retrieved");

    client.importItems(new File(xmlFileName), project);
    System.out.println("Item(s) have been cloned. Refresh your browser's page with F5");

  }

  private void init() {
    client = new MatrixRestClient(instance + "/rest/1");
    client.setAuthorization(user, password);
  }
}
