/*
 * Holds the connection settings and one shared, lazily opened MariaDB JDBC connection.
 */
package it.tnx;

import java.sql.Connection;
import java.sql.DriverManager;

public class Db {

    // impostazioni della connessione, il programma le può cambiare prima di usarla
    public static String server = "localhost";
    public static String database = "fatture";
    public static String user = "fatture";
    public static String password = "fatture";

    static Connection conn = null;

    /**
     * Reuses the cached connection and opens a new one only when none exists or it is closed, so
     * changed settings apply only at the next open.
     */
    public static Connection getConn() throws Exception {
        if (conn == null || conn.isClosed()) {
            conn = DriverManager.getConnection("jdbc:mariadb://" + server + "/" + database, user, password);
        }
        return conn;
    }
}
