package com.draroto.cloner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draroto.stubs.ItemsStandIn;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MatrixClonerTest {

  /**
   * Shared by both tests, so items cloned by one test stay in the project for the other; the
   * second test therefore compares counts before and after rather than absolute sizes.
   */
  private static final ItemsStandIn STAND_IN = new ItemsStandIn("../stubs/data/items.json");

  @BeforeAll
  static void start() throws Exception {
    STAND_IN.start(0);
  }

  private static String run(String... args) {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Output is captured as UTF-8 with auto-flush, and the finally block puts the real stream back
    // even when main throws.
    System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
    try {
      MatrixCloner.main(args);
    } finally {
      System.setOut(out);
    }
    return printed.toString(StandardCharsets.UTF_8);
  }

  @Test
  void itemsAndFoldersAreClonedAtTheTopOfTheirCategory() {
    String printed = run("--instance=" + STAND_IN.url(), "--project=XYZ", "--itemList=TC-2,F-TC-3", "--user=matrix", "--password=matrix-password");
    assertTrue(printed.contains("Item export initiated\n") && printed.contains("Export is ready\n") && printed.contains("File retrieved\n")
        && printed.contains("Item(s) have been cloned"), printed);
    // skip(8) drops the eight items the project holds before cloning, leaving only the clones; a
    // null folder means the item sits at the top of its category.
    List<String> clones = STAND_IN.items("XYZ").stream().skip(8)
        .map(item -> item.id + " " + item.title + " " + item.folder).collect(Collectors.toList());
    // The two listed items come back as TC-8 and F-TC-9, the folder followed by its contents,
    // whose folder references point at the new folder ids. The last title holds &, quotes and
    // angle brackets, which must survive the XML export and import unchanged.
    assertEquals(List.of("TC-8 Logout works null", "F-TC-9 Payments null", "TC-10 Card accepted F-TC-9", "TC-11 Card refused F-TC-9",
        "F-TC-12 Refunds F-TC-9", "TC-13 R&D \"budget\" <2031> F-TC-12"), clones);
  }

  @Test
  void failuresArePrintedAsExceptionsOrUsage() {
    int before = STAND_IN.items("XYZ").size();
    assertTrue(run("--instance=" + STAND_IN.url(), "--project=XYZ", "--itemList=TC-2,TC-99", "--user=matrix", "--password=matrix-password")
        .contains("Exception Error: the export did not succeed"));
    String refused = run("--instance=" + STAND_IN.url(), "--project=XYZ", "--itemList=TC-2", "--user=matrix", "--password=wrong");
    assertTrue(refused.contains("\nException HTTP 401 Unauthorized"), refused);
    String unknown = run("--instance=" + STAND_IN.url(), "--colour=blue", "--project=XYZ");
    assertTrue(unknown.startsWith("Unknown argument: --colour=blue\nUSAGE: "), unknown);
    // None of the three failing runs may leave a partial clone behind.
    assertEquals(before, STAND_IN.items("XYZ").size());
  }
}
