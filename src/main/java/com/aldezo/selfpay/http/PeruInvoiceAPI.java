/*
 * Builds the JSON body for one Peru e-invoice and reads the supplier out of the signed UBL XML the
 * service returns. receiptData draws the series prefix from SPUtils and formats number, dates and
 * amounts through TextUtils and DateUtils. readRegistrationNameXml uses the platform DOM parser
 * and gives back a JSON object holding only the fields it found.
 */
package com.aldezo.selfpay.http;

import com.alibaba.fastjson.JSONObject;
import com.aldezo.selfpay.util.DateUtils;
import com.aldezo.selfpay.util.SPUtils;
import com.aldezo.selfpay.util.TextUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Direct (legacy) Peru e-invoice path: the request body for one document, and the reading of the
 * signed UBL XML that the service returns.
 */
public class PeruInvoiceAPI {

    /**
     * type 1 = factura (buyer by RUC), otherwise boleta (buyer by DNI). time in ms; amount includes tax.
     */
    public static String receiptData(int type, long receiptNo, String ruc, long time, double amount, double tax, String note) {
        JSONObject data = new JSONObject();
        // "01" marks an invoice for a RUC buyer, "03" a receipt for a DNI buyer.
        data.put("tipoDocumento", type == 1 ? "01" : "03");
        // The series prefix comes from a settings key picked by type; if the key is missing an
        // empty series is sent.
        data.put("serie", SPUtils.getInstance().getString(type == 1 ? "taxPrefix" : "personalTaxPrefix", ""));
        // The receipt number goes through TextUtils.parseTaxNo before it is sent.
        data.put("correlativo", TextUtils.parseTaxNo(receiptNo));
        data.put("fechaEmision", DateUtils.format(time, "yyyy-MM-dd"));
        data.put("horaEmision", DateUtils.format(time, "HH:mm:ss"));
        // The buyer document type follows the same choice: "6" for a RUC, "1" for a DNI, and the
        // number itself is sent as given.
        data.put("tipoDocumentoCliente", type == 1 ? "6" : "1");
        data.put("numeroDocumentoCliente", ruc);
        data.put("moneda", "PEN");
        // The taxable base is amount less tax, e.g. amount 118 and tax 18 give 100, with the
        // subtraction done in TextUtils.subtractDouble.
        data.put("montoGravado", TextUtils.subtractDouble(amount, tax));
        data.put("montoIgv", tax);
        data.put("montoTotal", amount);
        data.put("observacion", note);
        return data.toJSONString();
    }

    /**
     * Reads the supplier's RUC and registration name from the signed XML. What cannot be read is
     * left out.
     */
    public static JSONObject readRegistrationNameXml(String xml) {
        JSONObject json = new JSONObject();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed for getElementsByTagNameNS with "*" to match the UBL
            // element names whatever prefix the XML uses.
            factory.setNamespaceAware(true);
            Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
            // Only the first supplier element is read.
            NodeList suppliers = doc.getElementsByTagNameNS("*", "AccountingSupplierParty");
            if (suppliers.getLength() > 0) {
                Element supplier = (Element) suppliers.item(0);
                NodeList partyIds = supplier.getElementsByTagNameNS("*", "PartyIdentification");
                if (partyIds.getLength() > 0) {
                    // The ID is searched only inside the first PartyIdentification, so IDs
                    // elsewhere under the supplier are not used.
                    NodeList ids = ((Element) partyIds.item(0)).getElementsByTagNameNS("*", "ID");
                    if (ids.getLength() > 0) {
                        json.put("supplierRUC", ids.item(0).getTextContent().trim());
                    }
                }
                // RegistrationName is searched anywhere below the supplier; the first match is
                // taken.
                NodeList names = supplier.getElementsByTagNameNS("*", "RegistrationName");
                if (names.getLength() > 0) {
                    json.put("supplierName", names.item(0).getTextContent().trim());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
}
