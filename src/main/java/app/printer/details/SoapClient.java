/*
 * Builds SOAP request documents, posts them with one shared OkHttpClient, and uploads page files
 * for a job. createRequestDocument nests method, Param and data elements inside the envelope body.
 * invokeSoapCall serializes that document, retries unsuccessful replies and returns an element
 * from the parsed answer. The getters step through first children only, so they depend on that
 * exact nesting with no whitespace nodes. uploadPageFile streams one file per request with job,
 * page and token headers, and retries on I/O errors.
 */
package app.printer.details;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import app.log.AnalyticsTracker;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class SoapClient {
    private static final OkHttpClient sharedClient = new OkHttpClient();

    /**
     * The template has no whitespace between tags, so the envelope's first child is soap:Body,
     * which the cast below and the getters depend on. The result nests Body, the element named by
     * name, Param, then data.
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
        methodElem.setAttribute("xmlns", "http://www.cloudjobs.example/");

        Element paramElem = XmlUtils.addChild(methodElem, "Param");

        Element dataElem = XmlUtils.addChild(paramElem, "data");
        dataElem.setAttribute("xmlns", "");

        return doc;
    }

    /**
     * Makes up to three attempts. A non-success status or a missing body sleeps i seconds before
     * the next step, giving waits of 0, 1 and 2 seconds, the last one before the exception.
     * Exceptions from execute or parsing are not retried and propagate at once.
     */
    public static Element invokeSoapCall(String url, final Document doc) throws Exception {
        Response response = null;
        try {
            String methodName = getMethodName(doc);

            for (int i = 0; i < 3; i++) {
                // Builds a new body per attempt that serializes the same doc. writeTo wraps any
                // XmlUtils failure in IOException, the only checked type it may throw.
                RequestBody body = new RequestBody() {
                    @Override
                    public void writeTo(BufferedSink sink) throws IOException {
                        try {
                            XmlUtils.write(doc, sink.outputStream());
                        } catch (Exception e) {
                            throw new IOException(e);
                        }
                    }

                    @Override
                    public MediaType contentType() {
                        return MediaType.parse("text/xml; charset=utf-8");
                    }
                };

                Request.Builder builder = new Request.Builder()
                        .url(url)
                        .post(body)
                        .header("User-Agent", "PS4Android 10.6.7")
                        .header("Connection", "close")
                        .header("SOAPAction", "http://www.cloudjobs.example/" + methodName);

                Request request = builder.build();
                // Closes the previous attempt's response before replacing it; the finally block
                // closes the last one, even when a result is returned.
                if (response != null) {
                    response.close();
                }
                response = sharedClient.newCall(request).execute();

                if (response.isSuccessful() && (response.body() != null)) {
                    Document responseDoc = XmlUtils.parse(response.body().byteStream());
                    Element result = getResultElement(responseDoc);

                    return result;
                }
                Thread.sleep(i * 1000);
            }
            throw new Exception("Can't connect to " + url + ". HTTP error " + response.code());
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Returns the tag of the body's first child, which is name for documents from
     * createRequestDocument. It supplies the SOAPAction header.
     */
    public static String getMethodName(Document doc) {
        Element e = (Element) doc.getDocumentElement().getFirstChild();
        e = (Element) e.getFirstChild();
        return e.getTagName();
    }

    /**
     * Steps through body, method and Param to return data for documents shaped by
     * createRequestDocument.
     */
    public static Element getBodyElement(Document doc) {
        Element el = ((Element) doc.getDocumentElement().getFirstChild());
        el = (Element) el.getFirstChild();
        el = (Element) el.getFirstChild();
        return (Element) el.getFirstChild();
    }

    /**
     * Takes the same four first-child steps on a reply. A text node or missing child along the way
     * makes a cast or call fail.
     */
    public static Element getResultElement(Document doc) {
        Element el = (Element) doc.getDocumentElement().getFirstChild();
        el = (Element) el.getFirstChild();
        el = (Element) el.getFirstChild();
        return (Element) el.getFirstChild();
    }

    /**
     * Tries up to four times. Each IOException, including a non-success status turned into one, is
     * logged, followed by waits of 1, 2 and 3 seconds before attempts two to four. The fourth
     * failure is rethrown.
     */
    public static void uploadPageFile(String url, String token, String jobId, int pageIndex,
                                      int totalPages, final File fileToPost) throws IOException, InterruptedException {

        for (int i = 0; i < 4; i++) {

            Response response = null;
            try {

                RequestBody body = new RequestBody() {

                    @Override
                    public void writeTo(BufferedSink sink) throws IOException {
                        // Reopens the file on every writeTo call and closes it in finally, so each
                        // write streams it from the start.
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
                                sink.outputStream().write(buffer, 0, len);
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
                    public MediaType contentType() {
                        return MediaType.parse("application/octet-stream");
                    }

                };

                // pageIndex is zero based: pageIndex 0 of 5 pages sends PA-Page "1/5".
                Request request = new Request.Builder()
                        .header("PA-Job", jobId)
                        .header("PA-Page", Integer.toString(pageIndex + 1) + "/" + totalPages)
                        .header("PA-Token", token)
                        .url(url)
                        .post(body)
                        .build();

                response = sharedClient.newCall(request).execute();
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP error " + response.code() + ": " + response.message());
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
