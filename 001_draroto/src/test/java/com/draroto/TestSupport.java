package com.draroto;

import com.draroto.jdbc.JdbcConnection;

import java.io.BufferedReader;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Test helpers: the test database (system properties draroto.test.jdbc.url, .user, .password) and
 * a servlet request as the container hands it in.
 */
public class TestSupport {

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
                    default -> throw new UnsupportedOperationException(method.getName());
                });
    }
}
