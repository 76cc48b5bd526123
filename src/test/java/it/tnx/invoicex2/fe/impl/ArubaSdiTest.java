/*
 * Integration tests for ArubaSdi against a Python stub service and the database reached through
 * Db. A class-level setup starts the stub on a free port, points both ArubaSdi URLs at it, waits
 * until it accepts connections and sets the logged-in user. Each test resets the invoice rows for
 * its own id (1 to 5), so the tests do not interfere, then runs ArubaSdi and checks the columns it
 * wrote.
 */
package it.tnx.invoicex2.fe.impl;

import static org.junit.Assert.*;

import gestioneFatture.iniFileProp;
import gestioneFatture.main;

import it.tnx.Db;
import it.tnx.invoicex2.fe.Sdi;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * i tre lavori di ArubaSdi verso il servizio sostitutivo stubs/aruba_ws.py e il database di .ci/run
 */
public class ArubaSdiTest {

    static Process servizio;
    static final String fattura = "src/test/resources/fattura.xml";

    @Rule
    public TemporaryFolder cartella = new TemporaryFolder();

    @BeforeClass
    public static void avviaServizio() throws Exception {
        int porta;
        // Port 0 asks the OS for a free port. The socket is closed right away so the stub can bind
        // that port.
        try (ServerSocket s = new ServerSocket(0)) {
            porta = s.getLocalPort();
        }
        // The stub gets the port and the only credentials it accepts, which are the ones
        // testConnessione expects to succeed.
        servizio = new ProcessBuilder("python3", "stubs/aruba_ws.py", "" + porta, "utente", "segreto").inheritIO().start();
        ArubaSdi.url_auth = ArubaSdi.url_ws = "http://localhost:" + porta;
        // Polls every 100 ms until the stub accepts a connection. After about 100 failed tries
        // (roughly 10 seconds) the last IOException is rethrown.
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("localhost", porta)) {
                break;
            } catch (IOException e) {
                if (i > 100) throw e;
                Thread.sleep(100);
            }
        }
        // Notifications record the current user, which getStatus checks as "mario".
        main.utente = new main.Utente("mario");
    }

    @AfterClass
    public static void fermaServizio() {
        servizio.destroy();
    }

    // ArubaSdi con le credenziali salvate, e la riga della fattura id vuota
    static ArubaSdi sdi(int id) throws Exception {
        // Deletes before inserting, so the row always starts empty and old notifications cannot
        // break the single-row check in getStatus.
        for (String sql : new String[]{"delete from fe_xml_vendita where id_fattura = ?", "delete from fe_notifiche where id_fattura = ?", "insert into fe_xml_vendita (id_fattura) values (?)"}) {
            try (PreparedStatement ps = Db.getConn().prepareStatement(sql)) {
                ps.setInt(1, id);
                ps.executeUpdate();
            }
        }
        ArubaSdi sdi = new ArubaSdi();
        sdi.param.put("provider_username", "utente");
        // param holds the password encrypted, the same form the Sdi field comment describes.
        sdi.param.put("provider_password", iniFileProp.encrypt("segreto"));
        return sdi;
    }

    static Object campo(String colonna, int id) throws Exception {
        try (PreparedStatement ps = Db.getConn().prepareStatement("select " + colonna + " from fe_xml_vendita where id_fattura = ?")) {
            ps.setInt(1, id);
            ResultSet r = ps.executeQuery();
            return r.next() ? r.getObject(1) : null;
        }
    }

    /**
     * Files from the TemporaryFolder rule are deleted after each test.
     */
    String file(String testo) throws Exception {
        File f = cartella.newFile();
        Files.writeString(f.toPath(), testo);
        return f.getPath();
    }

    @Test
    public void testConnessione() throws Exception {
        assertTrue(new ArubaSdi().testConnessione("utente", "segreto"));
        try {
            // A wrong password must throw with the provider's message rather than return false.
            new ArubaSdi().testConnessione("utente", "sbagliata");
            fail();
        } catch (Exception e) {
            assertEquals("invalid_grant: Username o password errati", e.getMessage());
        }
    }

    @Test
    public void inviaASdi() throws Exception {
        assertTrue(sdi(1).inviaASdi(fattura, "vendita", 1));
        // The upload name must be "IT", then word characters, then ".xml".
        assertTrue(((String) campo("fe_upload_filename", 1)).matches("IT\\w+\\.xml"));
        assertNotNull(campo("fe_inviata_ts", 1));
        assertEquals("ArubaSdi", campo("fe_provider_invio", 1));
    }

    @Test
    public void getStatus() throws Exception {
        ArubaSdi sdi = sdi(2);
        sdi.inviaASdi(fattura, "vendita", 2);
        assertEquals(true, sdi.getStatus("vendita", 2));
        assertEquals(Sdi.STATO_CONSEGNATA, campo("fe_stato", 2));
        try (PreparedStatement ps = Db.getConn().prepareStatement("select stato_provider, numero_notifica, file_xml_notifica, utente_invoicex from fe_notifiche where tipo = 'vendita' and id_fattura = 2")) {
            ResultSet r = ps.executeQuery();
            assertTrue(r.next());
            assertEquals("RC", r.getString(1));
            assertEquals("001", r.getString(2));
            // The notification XML must name the file the upload returned.
            assertTrue(r.getString(3).contains("<NomeFile>" + campo("fe_upload_filename", 2) + "</NomeFile>"));
            assertEquals("mario", r.getString(4));
            assertFalse(r.next());
        }

        sdi = sdi(3);
        // An unclosed root element is sent so the stub answers with a rejection.
        sdi.inviaASdi(file("<FatturaElettronica>"), "vendita", 3);
        sdi.getStatus("vendita", 3);
        assertEquals(Sdi.STATO_SCARTATA, campo("fe_stato", 3));
    }

    @Test
    public void inviaASdiFileVuoto() throws Exception {
        try {
            // An empty file must fail before anything is saved, so fe_upload_filename stays null.
            sdi(4).inviaASdi(file(""), "vendita", 4);
            fail();
        } catch (Exception e) {
            assertEquals("Errore ArubaSdi: uploadFileName vuoto", e.getMessage());
        }
        assertNull(campo("fe_upload_filename", 4));
    }

    @Test
    public void getStatusFatturaNonInviata() throws Exception {
        try {
            // With no upload, the status query fails with the parse-error prefix and a blank line,
            // and fe_stato is left untouched.
            sdi(5).getStatus("vendita", 5);
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Errore nell'analisi della risposta\n\n"));
            assertTrue(e.getMessage(), e.getMessage().contains("Fattura non trovata"));
        }
        assertNull(campo("fe_stato", 5));
    }
}
