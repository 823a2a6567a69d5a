/*
 * Wraps one JDBC connection opened through DriverManager and hands out statement wrappers bound to
 * it. Each prepareStatement or createStatement call makes a new statement on that same connection,
 * so all of them share its transaction. After setAutoCommit(false), their changes are kept only by
 * commit and undone by rollback.
 */
package com.draroto.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A database connection, opened by the application on a PostgreSQL JDBC URL, such as
 * jdbc:postgresql://localhost:5432/draroto.
 */
public class JdbcConnection {

    private final Connection connection;

    public JdbcConnection(String jdbcUrl, String user, String password) throws SQLException {
        connection = DriverManager.getConnection(jdbcUrl, user, password);
    }

    /**
     * An inner, non-static class, so each instance prepares its SQL on the enclosing connection;
     * parameter indexes start at 1, as in JDBC.
     */
    public class JdbcPreparedStatement {
        private final PreparedStatement statement;

        JdbcPreparedStatement(String sql) throws SQLException {
            statement = connection.prepareStatement(sql);
        }

        public void setString(int index, String value) throws SQLException {
            statement.setString(index, value);
        }

        public void setInt(int index, int value) throws SQLException {
            statement.setInt(index, value);
        }

        public ResultSet executeQuery() throws SQLException {
            return statement.executeQuery();
        }

        public int executeUpdate() throws SQLException {
            return statement.executeUpdate();
        }
    }

    /**
     * Runs SQL text exactly as given, with nothing bound; values that need binding belong in
     * JdbcPreparedStatement.
     */
    public class JdbcStatement {
        private final Statement statement;

        JdbcStatement() throws SQLException {
            statement = connection.createStatement();
        }

        public ResultSet executeQuery(String sql) throws SQLException {
            return statement.executeQuery(sql);
        }

        public int executeUpdate(String sql) throws SQLException {
            return statement.executeUpdate(sql);
        }
    }

    public JdbcPreparedStatement prepareStatement(String sql) throws SQLException {
        return new JdbcPreparedStatement(sql);
    }

    public JdbcStatement createStatement() throws SQLException {
        return new JdbcStatement();
    }

    /**
     * JDBC connections start in auto-commit mode; with it off, nothing written through these
     * statements is kept until commit.
     */
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        connection.setAutoCommit(autoCommit);
    }

    public void commit() throws SQLException {
        connection.commit();
    }

    public void rollback() throws SQLException {
        connection.rollback();
    }
}
