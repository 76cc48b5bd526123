package it.tnx.commons;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public class dbu {

    /**
     * valore come letterale sql: null, numero o stringa tra apici con apici e backslash raddoppiati
     */
    public static String sql(Object o) {
        if (o == null) {
            return "null";
        }
        if (o instanceof Number) {
            return o.toString();
        }
        return "'" + o.toString().replace("\\", "\\\\").replace("'", "''") + "'";
    }

    /**
     * esegue la query, in caso di errore lo stampa e ritorna false
     */
    public static boolean tryExecQuery(Connection conn, String sql) {
        try (Statement st = conn.createStatement()) {
            st.execute(sql);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * prima colonna della prima riga, null se nessuna riga
     */
    public static Object getObject(Connection conn, String sql) throws Exception {
        try (Statement st = conn.createStatement(); ResultSet r = st.executeQuery(sql)) {
            return r.next() ? r.getObject(1) : null;
        }
    }
}
