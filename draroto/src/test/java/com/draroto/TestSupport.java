package com.draroto;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draroto.jdbc.JdbcConnection;
import com.draroto.stubs.MailgunStandIn;
import com.draroto.stubs.StandIn;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.function.Executable;

/**
 * Test helpers: the stand-ins, started once for all tests, the settings pointed at them; the test database (system properties draroto.test.jdbc.url, .user, .password) and
 * a servlet request as the container hands it in.
 */
public class TestSupport {

    private static final Map<String, StandIn> STARTED = new HashMap<>();

    /**
     * The stand-in of that class, with its data file of stubs/data, started on first use; the
     * system property, if any, is set to its URL followed by suffix.
     */
    @SuppressWarnings("unchecked")
    public static synchronized <T extends StandIn> T standIn(Function<String, T> create, String dataFile, String property, String suffix) {
        return (T) STARTED.computeIfAbsent(dataFile + " " + property, key -> {
            try {
                T standIn = create.apply("../stubs/data/" + dataFile);
                standIn.start(0);
                if (property != null) {
                    System.setProperty(property, standIn.url() + suffix);
                }
                return standIn;
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        });
    }

    public static MailgunStandIn mailgun() {
        return standIn(MailgunStandIn::new, "mailgun.json", "draroto.mailgun.url", "/v2");
    }

    /** Waits up to 10 seconds for the condition, which a second thread brings about. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean(), "condition not met in time");
    }

    /** Runs the calls once, then ten times more, and checks that these left no file or connection open. */
    public static void assertNothingLeftOpen(Executable calls) throws Throwable {
        calls.execute();
        int before = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 10; i++) {
            calls.execute();
        }
        await(() -> new File("/proc/self/fd").list().length < before + 5);
    }

    /** A connection to the test database, emptied of the add-on's tables. */
    public static JdbcConnection emptyDatabase() throws SQLException {
        JdbcConnection conn = new JdbcConnection(
                System.getProperty("draroto.test.jdbc.url", "jdbc:postgresql://localhost:5432/draroto_test"),
                System.getProperty("draroto.test.jdbc.user", "draroto"),
                System.getProperty("draroto.test.jdbc.password", "draroto"));
        conn.createStatement().executeUpdate("DROP TABLE IF EXISTS plugin_user, plugin_instance, plugin_db_version");
        return conn;
    }

    /** A request with that body, headers (lower case names) and parameters. */
    public static HttpServletRequest request(String body, Map<String, String> headers, Map<String, String> parameters) {
        return (HttpServletRequest) Proxy.newProxyInstance(TestSupport.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getReader" -> new BufferedReader(new StringReader(body));
                    case "getHeader" -> headers.get(((String) args[0]).toLowerCase());
                    case "getParameter" -> parameters.get((String) args[0]);
                    case "getRemoteAddr" -> "127.0.0.1";
                    default -> throw new UnsupportedOperationException(method.getName());
                });
    }
}
