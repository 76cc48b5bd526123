/*
 * Base class for providers that send electronic invoices. Subclasses implement the connection
 * test, sending and status polling, and they share helpers that record results through the shared
 * Db connection. aggiornaStatoFattura writes fe_stato in the per-type table named by
 * FEUtils.getTabXml, and salvaNotifica writes one fe_notifiche row for a type and invoice id. The
 * STATO_ constants are the values stored in fe_stato.
 */
package it.tnx.invoicex2.fe;

import it.tnx.Db;

import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * provider di invio delle fatture elettroniche allo SDI
 */
public abstract class Sdi {

    public static final String STATO_INVIATA = "Inviata";
    public static final String STATO_CONSEGNATA = "Consegnata";
    public static final String STATO_RICEVUTA = "Ricevuta";
    public static final String STATO_SCARTATA = "Scartata";
    public static final String STATO_NON_GESTITO = "Non gestito";

    // impostazioni del provider: provider_username, provider_password (cifrata con iniFileProp.encrypt)
    public Map param = new HashMap();

    public abstract boolean testConnessione(String username, String password) throws Exception;

    public abstract boolean inviaASdi(String file, String tipo, Integer id) throws Exception;

    public abstract Object getStatus(String tipo_fattura, Integer id) throws Exception;

    public void aggiornaStatoFattura(String tipo, Integer id, String stato) throws Exception {
        try (PreparedStatement ps = Db.getConn().prepareStatement("update " + FEUtils.getTabXml(tipo) + " set fe_stato = ? where id_fattura = ?")) {
            ps.setString(1, stato);
            ps.setObject(2, id);
            ps.executeUpdate();
        }
    }

    /**
     * salva la notifica della fattura, dati ha per chiavi le colonne di fe_notifiche
     */
    public void salvaNotifica(String tipo, Integer id, Map dati) throws Exception {
        // Adds one column and one placeholder per map entry after tipo and id_fattura. For
        // example, keys a and b give (tipo, id_fattura, a, b) values (?, ?, ?, ?). REPLACE removes
        // a row that clashes on a unique key before inserting.
        String sql = "replace into fe_notifiche (tipo, id_fattura, " + StringUtils.join(dati.keySet(), ", ") + ") values (?, ?" + StringUtils.repeat(", ?", dati.size()) + ")";
        try (PreparedStatement ps = Db.getConn().prepareStatement(sql)) {
            ps.setString(1, tipo);
            ps.setObject(2, id);
            int i = 3;
            // Binding starts at index 3 and follows values() order, which must match the keySet()
            // order used for the column list, so the map must not change in between.
            for (Object valore : dati.values()) {
                ps.setObject(i++, valore);
            }
            ps.executeUpdate();
        }
    }
}
