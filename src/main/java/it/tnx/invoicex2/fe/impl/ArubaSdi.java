/*
 * Sends invoice XML files to a remote e-invoicing web service over HTTP, then reads back their
 * delivery state and notifications. Each operation first calls login, which posts the credentials
 * as form data to the sign-in endpoint and keeps the returned bearer token in access_token for the
 * Authorization header of the requests that follow. inviaASdi uploads the file as Base64 inside a
 * JSON body and stores the returned upload name on the invoice's database row. getStatus reads
 * that stored name back, so it only works after a successful upload. It then maps the remote
 * status onto the Sdi state constants and saves each notification. All HTTP traffic goes through
 * doRequest, with getDataString and getQueryString building bodies and query strings.
 */
package it.tnx.invoicex2.fe.impl;

import gestioneFatture.iniFileProp;
import gestioneFatture.main;

import it.tnx.Db;
import it.tnx.commons.cu;
import it.tnx.commons.dbu;
import it.tnx.commons.su;
import it.tnx.invoicex2.fe.FEUtils;
import it.tnx.invoicex2.fe.Sdi;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class ArubaSdi extends Sdi {

    static String url_auth_test = "https://testws.fatturazioneelettronica.aruba.it";
    static String url_auth_prod = "https://auth.fatturazioneelettronica.aruba.it/";
    /**
     * Starts equal to the test host, so every sign-in goes there unless this field is reassigned;
     * login builds its URL from this field alone.
     */
    static String url_auth = url_auth_test;

    static String url_ws_test = "https://testws.fatturazioneelettronica.aruba.it";
    static String url_ws_prod = "https://ws.fatturazioneelettronica.aruba.it/";
    /**
     * Like url_auth, this starts on the test host. Both upload and status requests prefix their
     * paths with this value.
     */
    static String url_ws = url_ws_test;

    static String fattura_test = "C:\\Users\\utente\\Documents\\Invoicex\\export\\fatture-pa\\IT00000000000_00001.xml";

    /**
     * Holds no setup of its own; login() later reads its credentials from the inherited param map.
     */
    public ArubaSdi() throws Exception {
    }

    /**
     * login either returns true or throws when the service reports an error, so a rejected account
     * surfaces as an exception rather than false.
     */
    @Override
    public boolean testConnessione(String username, String password) throws Exception {
        return login(username, password);
    }

    // invia fattura ad SDI
    @Override
    public boolean inviaASdi(String file, String tipo, Integer id) throws Exception {

        // login() throws on a sign-in error, so reaching the upload means access_token has just
        // been set.
        if (login()) {

            HttpURLConnection con = (HttpURLConnection) new URL(url_ws + "/services/invoice/upload").openConnection();

            Map add_headers = new HashMap();
            add_headers.put("Authorization", "Bearer " + access_token);

            Map data = new HashMap();
            // si inviano i byte del file così come sono, senza passare dal charset di sistema
            byte[] dataFile = FileUtils.readFileToByteArray(new File(file));
            // Encodes the raw bytes, so the XML's own encoding is preserved; for example the three
            // bytes "abc" become "YWJj".
            String dataFile64 = new String(Base64.encodeBase64(dataFile));
            System.out.println("dataFile64 = " + dataFile64);
            data.put("dataFile", dataFile64);
            data.put("credential", "cred_firma");
            data.put("domain", "dom_firma");

            // Sent as a JSON object built by getDataString, with the bearer header added on top of
            // the fixed headers.
            HttpResp resp = doRequest(con, "POST", ContentType.json, data, add_headers);

            System.out.println("resp = " + resp.http_status_code);
            System.out.println("resp = " + resp.http_status_msg);
            System.out.println("resp = " + resp.output);

            con.disconnect();

            JSONParser p = new JSONParser();
            // A non-JSON reply makes the ParseException propagate unwrapped here, unlike in
            // getStatus.
            JSONObject jo = (JSONObject) p.parse(resp.output);
            String error = (String) jo.get("error");
            String error_desc = (String) jo.get("error_description");
            if (!StringUtils.isBlank(error)) {
                throw new Exception(error + ": " + error_desc);
            }

            // se no errori si prende nome file per ottenere notifica
            String fe_upload_filename = cu.s(jo.get("uploadFileName"));
            // A blank name would leave getStatus nothing to look up later, so the upload is
            // treated as failed.
            if (StringUtils.isBlank(fe_upload_filename)) {
                throw new Exception("Errore ArubaSdi: uploadFileName vuoto");
            }

            // aggiorno valore su db
            String sql = "update " + FEUtils.getTabXml(tipo) + " set fe_upload_filename = " + dbu.sql(fe_upload_filename) + ", fe_inviata_ts = CURRENT_TIMESTAMP, fe_provider_invio = " + dbu.sql(getClass().getSimpleName()) + " where id_fattura = " + dbu.sql(id);
            dbu.tryExecQuery(Db.getConn(), sql);

        }

        return true;
    }

    @Override
    public Object getStatus(String tipo_fattura, Integer id) throws Exception {

        // The name saved by inviaASdi is the only key used to find the invoice remotely.
        String sql = "select fe_upload_filename from " + FEUtils.getTabXml(tipo_fattura) + " where id_fattura = " + dbu.sql(id);
        String filename = cu.s(dbu.getObject(Db.getConn(), sql));

        if (login()) {

            // stato della fattura in base al nome file caricato
            Map data = new HashMap();
            data.put("filename", filename);

            // The query is URL-encoded, so a name such as "a b.xml" is sent as "filename=a+b.xml".
            HttpURLConnection con = (HttpURLConnection) new URL(url_ws + "/services/invoice/out/getByFilename?" + getQueryString(data)).openConnection();

            Map add_headers = new HashMap();
            add_headers.put("Authorization", "Bearer " + access_token);

            HttpResp resp = doRequest(con, "GET", null, null, add_headers);

            System.out.println("resp = " + resp.http_status_code);
            System.out.println("resp = " + resp.http_status_msg);
            System.out.println("resp = " + resp.output);

            con.disconnect();

            JSONParser p = new JSONParser();
            JSONObject jo = null;
            try {
                jo = (JSONObject) p.parse(resp.output);
            } catch (ParseException e) {
                // A reply that is not JSON is reported with its text passed through su.html2text,
                // so an HTML error page becomes readable.
                throw new Exception("Errore nell'analisi della risposta\n\n" + su.html2text(resp.output));
            }
            String error = (String) jo.get("error");
            String error_desc = (String) jo.get("error_description");

            if (!StringUtils.isBlank(error)) {
                throw new Exception(error + ": " + error_desc);
            }

            JSONArray array = (JSONArray) jo.get("invoices");
            if (array == null || array.isEmpty()) {
                throw new Exception("Errore ArubaSdi: nessuna fattura per il file " + filename);
            }
            // si considera solo la prima fattura restituita
            JSONObject invoice = (JSONObject) array.get(0);
            String status = (String) invoice.get("status");

            String statusFattura = STATO_NON_GESTITO;

            // Comparison ignores case, so "CONSEGNATA" and "consegnata" both map to
            // STATO_CONSEGNATA. Any other value keeps STATO_NON_GESTITO.
            if (status.equalsIgnoreCase("Inviata")) {
                statusFattura = STATO_INVIATA;
            } else if (status.equalsIgnoreCase("Consegnata")) {
                statusFattura = STATO_CONSEGNATA;
            } else if (status.equalsIgnoreCase("Ricevuta")) {
                statusFattura = STATO_RICEVUTA;
            } else if (status.equalsIgnoreCase("Scartata")) {
                statusFattura = STATO_SCARTATA;
            }

            // The state is saved before the notification request is made, so it is recorded even
            // if that second request throws.
            aggiornaStatoFattura(tipo_fattura, id, statusFattura);

            // notifiche relative alla fattura
            data = new HashMap();
            data.put("invoiceFilename", filename);

            con = (HttpURLConnection) new URL(url_ws + "/services/notification/out/getByInvoiceFilename?" + getQueryString(data)).openConnection();

            resp = doRequest(con, "GET", null, null, add_headers);

            System.out.println("resp = " + resp.http_status_code);
            System.out.println("resp = " + resp.http_status_msg);
            System.out.println("resp = " + resp.output);

            con.disconnect();

            p = new JSONParser();

            // a volte l'output è vuoto
            if (!cu.sIsBlank(resp.output)) {
                try {
                    jo = (JSONObject) p.parse(resp.output);
                    error = (String) jo.get("error");
                    error_desc = (String) jo.get("error_description");

                    if (!StringUtils.isBlank(error)) {
                        throw new Exception(error + ": " + error_desc);
                    }

                    JSONArray list = (JSONArray) jo.get("notifications");

                    for (Object notifica : list) {
                        // jo is reassigned to each notification in turn, so the fields below come
                        // from that entry and not from the outer reply.
                        jo = (JSONObject) notifica; // i campi si leggono dalla notifica

                        Map dati = new HashMap();
                        dati.put("ts_notifica", jo.get("notificationDate"));
                        dati.put("rif_fattura", jo.get("invoiceId"));
                        dati.put("file_xml_nome_notifica", jo.get("filename"));
                        // The decoded bytes become a String with the platform default charset.
                        dati.put("file_xml_notifica", new String(Base64Utils.base64Decode(cu.s(jo.get("file")))));
                        dati.put("stato_provider", jo.get("docType"));
                        dati.put("numero_notifica", jo.get("number"));
                        dati.put("esito", jo.get("result"));
                        dati.put("provider", getClass().getSimpleName());

                        // utente invoicex x tracciatura
                        if (main.utente != null) {
                            dati.put("utente_invoicex", main.utente.getNomeUtente());
                            dati.put("utente_so", main.utente.getNomeUtente());
                        }
                        // One record is saved per notification, each tied to the same invoice type
                        // and id.
                        salvaNotifica(tipo_fattura, id, dati);

                    }
                } catch (ParseException e) {
                    throw new Exception("Errore nell'analisi della risposta\n\n" + su.html2text(resp.output));
                }
            }
            return true;
        }
        throw new Exception("ArubaSdi : Errore in fase di login");
    }

    /**
     * Overwritten by every call to login and read right afterwards by the Authorization header.
     * Each public operation logs in first, so each call gets a new token.
     */
    String access_token = null;

    /**
     * login con valori recuperati da parametri
     *
     * @return true se riuscito e imposta access_token
     * @throws Exception
     */
    private boolean login() throws Exception {
        // The stored password is passed through iniFileProp.decrypt before it is sent to the
        // sign-in endpoint.
        return login(cu.s(param.get("provider_username")), iniFileProp.decrypt(cu.s(param.get("provider_password"))));
    }

    /**
     * login access_token per inivio fatture
     *
     * @return true se riuscito e imposta access_token
     * @throws Exception
     */
    private boolean login(String username, String password) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url_auth + "/auth/signin").openConnection();

        Map data = new HashMap();
        data.put("grant_type", "password");
        data.put("username", username);
        data.put("password", password);
        // Uses the form-encoded body with the password grant, giving for example
        // "grant_type=password&username=…&password=…", in HashMap iteration order.
        HttpResp resp = doRequest(con, "POST", ContentType.www_form_urlenc, data);

        System.out.println(resp.http_status_code);

        JSONParser p = new JSONParser();
        JSONObject jo = (JSONObject) p.parse(resp.output);
        String error = (String) jo.get("error");
        String error_desc = (String) jo.get("error_description");
        if (!StringUtils.isBlank(error)) {
            throw new Exception(error + ": " + error_desc);
        }

        // Stored for the Authorization header built by inviaASdi and getStatus.
        access_token = (String) jo.get("access_token");

        return true;
    }

    /**
     * Selects both the body encoding in getDataString and the Content-Type header in doRequest.
     */
    public static enum ContentType {
        www_form_urlenc,
        json
    }

    /**
     * Same as the five-argument form, without extra headers; login uses it because signing in
     * needs no token.
     */
    private static HttpResp doRequest(HttpURLConnection con, String method, ContentType type, Map<String, String> data) throws UnsupportedEncodingException, ProtocolException, IOException {
        return doRequest(con, method, type, data, null);
    }

    /**
     * For POST the body is encoded as UTF-8 and written after all headers are set; any other
     * method is sent as GET with no body. The response text comes from the input stream, or from
     * the error stream when that read fails.
     */
    private static HttpResp doRequest(HttpURLConnection con, String method, ContentType type, Map<String, String> data, Map<String, String> add_headers) throws UnsupportedEncodingException, ProtocolException, IOException {

        HttpResp resp = new HttpResp();

        byte[] postData = null;

        if (method.equals("POST")) {
            // Content-Length below counts these bytes, not characters; "è" is one character but
            // two UTF-8 bytes.
            postData = getDataString(type, data).getBytes("UTF-8");
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            if (type == ContentType.www_form_urlenc) {
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            } else if (type == ContentType.json) {
                con.setRequestProperty("Content-Type", "application/json");
            }
            con.setRequestProperty("Content-Length", Integer.toString(postData.length));
        } else {
            con.setRequestMethod("GET");
        }

        // Redirects are not followed, so a 3xx reply reaches the caller as its own status and
        // body.
        con.setInstanceFollowRedirects(false);
        con.setRequestProperty("charset", "utf-8");

        // add extra header
        if (add_headers != null && add_headers.size() > 0) {
            // Extra headers are applied after the fixed ones, so a key that repeats one of them
            // replaces it.
            for (Map.Entry<String, String> entry : add_headers.entrySet()) {
                con.setRequestProperty(cu.s(entry.getKey()), cu.s(entry.getValue()));
            }
        }

        con.setUseCaches(false);

        if (method.equals("POST")) {
            // Opening the output stream must come after every setRequestProperty call, because
            // headers are fixed once the body is opened.
            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            wr.write(postData);
            wr.close();
        }

        // This call sends the request if it has not gone out yet and blocks until the status line
        // arrives.
        resp.http_status_code = con.getResponseCode();
        System.out.println("resp.http_status_code " + resp.http_status_code);
        resp.http_status_msg = con.getResponseMessage();
        System.out.println("resp.http_status_msg " + resp.http_status_msg);

        BufferedReader in;

        try {

            in = new BufferedReader(
                    new InputStreamReader(con.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();

            // readLine drops line breaks, so a multi-line body is joined into one line; JSON
            // parsing is unaffected.
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();

            resp.output = response.toString();

        } catch (IOException e) {
            e.printStackTrace();

            try {
                in = new BufferedReader(
                        new InputStreamReader(con.getErrorStream()));
                StringBuffer response = new StringBuffer();

                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
                resp.output = response.toString();

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return resp;

    }

    /**
     * Carries the status code, the status message and the body text of one response back from
     * doRequest.
     */
    public static class HttpResp {
        Integer http_status_code;
        String output;
        private String http_status_msg;
    }

    /**
     * Form type gives "key=value" pairs joined by "&", each URL-encoded as UTF-8; JSON type gives
     * one flat object with string values. Any other type, including null, returns null.
     */
    private static String getDataString(ContentType type, Map<String, String> params) throws UnsupportedEncodingException {

        StringBuilder result = new StringBuilder();
        boolean first = true;

        if (type == ContentType.www_form_urlenc) {

            // first suppresses the separator before the first pair, so {a=1, b=2} becomes
            // "a=1&b=2" in HashMap iteration order.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (first)
                    first = false;
                else
                    result.append("&");
                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));

            }

            return result.toString();

        } else if (type == ContentType.json) {

            JSONObject json = new JSONObject();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                json.put(entry.getKey(), entry.getValue());
            }
            return json.toJSONString();
        }

        return null;

    }

    /**
     * Builds the same encoded "key=value&…" string as the form branch of getDataString, for
     * appending after "?" in GET URLs.
     */
    private static String getQueryString(Map<String, String> params) throws UnsupportedEncodingException {

        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first)
                first = false;
            else
                result.append("&");
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();

    }

}
