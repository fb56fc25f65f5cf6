package app.printer.details;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import app.log.AnalyticsTracker;

import lc.a0_2;
import lc.b0_2;
import lc.c0_2;
import lc.v_2;
import lc.x_2;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class SoapClient {
    private static final x_2 sharedClient = new x_2();

    /**
     * Builds Envelope/Body/name/Param/data. The template has no whitespace between tags, so each
     * getFirstChild here and in the getters lands on an element.
     */
    public static Document createRequestDocument(String name) throws IOException, ParserConfigurationException, SAXException {
        ByteArrayInputStream stream = new ByteArrayInputStream((
                "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                        "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
                        "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                        "<soap:Body>" +
                        "</soap:Body>" +
                        "</soap:Envelope>").getBytes());

        Document doc = XmlUtils.parse(stream);
        Element root = doc.getDocumentElement();
        Element body = (Element) root.getFirstChild();

        Element methodElem = XmlUtils.addChild(body, name);
        // Same namespace as the SOAPAction prefix built in invokeSoapCall.
        methodElem.setAttribute("xmlns", "http://www.cloudjobs.example/");

        Element paramElem = XmlUtils.addChild(methodElem, "Param");

        Element dataElem = XmlUtils.addChild(paramElem, "data");
        // An empty xmlns resets the default namespace, so data and its children fall outside the
        // method namespace.
        dataElem.setAttribute("xmlns", "");

        return doc;
    }

    /**
     * Makes up to three attempts. After a non-success status or an empty body it waits 0, 1, then
     * 2 seconds. Exceptions from the call itself are not retried. After the third failure the last
     * status is reported.
     */
    public static Element invokeSoapCall(String url, final Document doc) throws Exception {
        c0_2 response = null;
        try {
            String methodName = getMethodName(doc);

            for (int i = 0; i < 3; i++) {
                // The document is serialized anew on each write, so the same body can be sent
                // again.
                b0_2 body = new b0_2() {
                    @Override
                    public void f(okio.d_2 sink) throws IOException {
                        try {
                            XmlUtils.write(doc, sink.Z());
                        } catch (Exception e) {
                            throw new IOException(e);
                        }
                    }

                    @Override
                    public v_2 b() {
                        return v_2.d("text/xml; charset=utf-8");
                    }
                };

                a0_2.a_2 builder = new a0_2.a_2()
                        .i(url)
                        .g(body)
                        .d("User-Agent", "PS4Android 10.6.7")
                        .d("Connection", "close")
                        .d("SOAPAction", "http://www.cloudjobs.example/" + methodName);

                a0_2 request = builder.a();
                response = sharedClient.a(request).d();

                if (response.q() && (response.b() != null)) {
                    Document responseDoc = XmlUtils.parse(response.b().b());
                    Element result = getResultElement(responseDoc);

                    return result;
                }
                Thread.sleep(i * 1000);
            }
            throw new Exception("Can't connect to " + url + ". HTTP error " + response.e());
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    public static String getMethodName(Document doc) {
        Element e = (Element) doc.getDocumentElement().getFirstChild();
        e = (Element) e.getFirstChild();
        return e.getTagName();
    }

    /**
     * Returns the first child of Param, which is the data element for documents from
     * createRequestDocument.
     */
    public static Element getBodyElement(Document doc) {
        Element el = ((Element) doc.getDocumentElement().getFirstChild());
        el = (Element) el.getFirstChild();
        el = (Element) el.getFirstChild();
        return (Element) el.getFirstChild();
    }

    /**
     * Follows Body, the response element and its first child. Any text node on the way causes a
     * ClassCastException.
     */
    public static Element getResultElement(Document doc) {
        Element el = (Element) doc.getDocumentElement().getFirstChild();
        el = (Element) el.getFirstChild();
        el = (Element) el.getFirstChild();
        return (Element) el.getFirstChild();
    }

    /**
     * Makes up to four attempts. Non-success statuses become IOExceptions so they retry like
     * network errors. The waits are 1, 2 and 3 seconds, and the fourth failure is rethrown.
     */
    public static void uploadPageFile(String url, String token, String jobId, int pageIndex,
                                      int totalPages, final File fileToPost) throws IOException, InterruptedException {

        for (int i = 0; i < 4; i++) {

            c0_2 response = null;
            try {

                b0_2 body = new b0_2() {

                    @Override
                    public void f(okio.d_2 sink) throws IOException {
                        // The file is reopened on each write, so a retry resends it from the
                        // start. An empty file ends before the division below.
                        FileInputStream fileStream = new FileInputStream(fileToPost);
                        try {
                            int bytesRead = 0;
                            byte[] buffer = new byte[1024 * 4];
                            int lastProgress = 50;
                            while (true) {
                                int len = fileStream.read(buffer);
                                if (len == -1) {
                                    break;
                                }
                                sink.Z().write(buffer, 0, len);
                                bytesRead += len;
                                int progress = 50 + (int) ((bytesRead * 50) / fileToPost.length());
                                if (progress != lastProgress) {

                                    lastProgress = progress;
                                }
                            }
                        } finally {
                            fileStream.close();
                        }
                    }

                    @Override
                    public v_2 b() {
                        return v_2.d("application/octet-stream");
                    }

                };

                // Page numbers are sent 1-based: pageIndex 0 of 5 becomes "1/5".
                a0_2 request = new a0_2.a_2()
                        .d("PA-Job", jobId)
                        .d("PA-Page", Integer.toString(pageIndex + 1) + "/" + totalPages)
                        .d("PA-Token", token)
                        .i(url)
                        .g(body)
                        .a();

                response = sharedClient.a(request).d();
                if (!response.q()) {
                    throw new IOException("HTTP error " + response.e() + ": " + response.s());
                } else {
                    break;
                }
            } catch (IOException e) {
                AnalyticsTracker.logError(e);
                if (i >= 3) {
                    throw e;
                }
                Thread.sleep(1000 * (i + 1));
            } finally {
                if (response != null) {
                    response.close();
                }
            }
        }

    }

}
