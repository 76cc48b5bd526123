/*
 * Command-line example that plays the calling program against the stub service on localhost. It
 * points both ArubaSdi URLs at the given port, makes sure invoice row 1 exists, and runs the
 * connection test, the upload and the status query in order, printing each result and then the
 * saved fe_stato. The upload must come before the status query.
 */
package it.tnx.invoicex2.fe.impl;

import gestioneFatture.iniFileProp;
import gestioneFatture.main;

import it.tnx.Db;
import it.tnx.invoicex2.fe.FEUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * esempio: fa la parte del programma chiamante con ArubaSdi verso il servizio sostitutivo
 * (stubs/aruba_ws.py) in ascolto su localhost
 *
 * argomenti: PORTA UTENTE PASSWORD FILE_XML
 */
public class EsempioArubaSdi {

    public static void main(String[] args) throws Exception {
        ArubaSdi.url_auth = "http://localhost:" + args[0];
        ArubaSdi.url_ws = ArubaSdi.url_auth;
        main.utente = new main.Utente("esempio");

        String tipo = "vendita";
        Integer id = 1;
        // INSERT IGNORE leaves an existing row in place, so repeated runs do not fail on a
        // duplicate key.
        try (PreparedStatement ps = Db.getConn().prepareStatement("insert ignore into " + FEUtils.getTabXml(tipo) + " (id_fattura) values (?)")) {
            ps.setInt(1, id);
            ps.executeUpdate();
        }

        ArubaSdi sdi = new ArubaSdi();
        sdi.param.put("provider_username", args[1]);
        sdi.param.put("provider_password", iniFileProp.encrypt(args[2]));

        // testConnessione takes plain credentials, while inviaASdi and getStatus read the
        // encrypted ones from param.
        System.out.println("testConnessione: " + sdi.testConnessione(args[1], args[2]));
        System.out.println("inviaASdi: " + sdi.inviaASdi(args[3], tipo, id));
        System.out.println("getStatus: " + sdi.getStatus(tipo, id));
        try (PreparedStatement ps = Db.getConn().prepareStatement("select fe_stato from " + FEUtils.getTabXml(tipo) + " where id_fattura = ?")) {
            ps.setInt(1, id);
            ResultSet r = ps.executeQuery();
            // The row exists thanks to the insert above, so the result of next() is not checked.
            r.next();
            System.out.println("stato salvato: " + r.getString(1));
        }
    }
}
