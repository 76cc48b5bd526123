package it.tnx.invoicex2.fe;

public class FEUtils {

    /**
     * tabella dei dati della fattura elettronica per il tipo di fattura, es. "vendita" -> fe_xml_vendita
     */
    public static String getTabXml(String tipo) {
        return "fe_xml_" + tipo;
    }
}
