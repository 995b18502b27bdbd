/*
 * Tests PdfUtil.htmlToPdf by turning HTML into a PDF in memory and reading it back with PdfReader
 * and PdfTextExtractor. Pages fetched by URL come from a local HttpServer that serve starts on a
 * free port and each test stops in finally; the stream overload takes XHTML directly. The checks
 * cover extracted text, link annotation targets, page count, orientation and the false result for
 * a page that cannot be fetched.
 */
package test.kacang.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import junit.framework.TestCase;

import kacang.util.PdfUtil;

import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Renders pages to PDF and reads the PDF back.
 */
public class TestPdfUtil extends TestCase {

    public void testPageFromUrlKeepsTextAndMakesLinkAbsolute() throws Exception {
        // One relative link and one absolute https link, so resolving against the base can be told
        // apart from leaving a link as it is.
        HttpServer server = serve("<html><body><h1>Monthly report</h1><p>See <a href=\"details.html\">the details</a>.</p><p><a href=\"https://example.org/x\">Secure</a></p></body></html>");
        try {
            // The base ends in /reports/, the served path, so details.html resolves to the base
            // plus details.html.
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/reports/";
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            assertTrue(new PdfUtil().htmlToPdf(base + "index.html", base, out, false));

            PdfReader reader = new PdfReader(out.toByteArray());
            String text = new PdfTextExtractor(reader).getTextFromPage(1);
            assertTrue(text, text.indexOf("Monthly report") >= 0);
            assertTrue(text, text.indexOf("the details") >= 0);
            // Link annotations appear in document order: the first holds the relative link made
            // absolute, the second the https link unchanged.
            PdfArray annotations = reader.getPageN(1).getAsArray(PdfName.ANNOTS);
            PdfDictionary link = annotations.getAsDict(0).getAsDict(PdfName.A);
            assertEquals(base + "details.html", ((PdfString) link.get(PdfName.URI)).toUnicodeString());
            assertEquals("https://example.org/x", ((PdfString) annotations.getAsDict(1).getAsDict(PdfName.A).get(PdfName.URI)).toUnicodeString());
        }
        finally {
            server.stop(0);
        }
    }

    public void testUtf8PageKeepsItsLetters() throws Exception {
        // 32 bytes come before the padding, so the two bytes of the \u00eb are bytes 1023 and 1024 of the page
        StringBuffer padding = new StringBuffer();
        // 989 spaces fill bytes 32 to 1020, leaving Zo at 1021 and 1022, so the two bytes of ë
        // straddle the end of the first 1024 bytes.
        for (int i = 0; i < 989; i++) {
            padding.append(' ');
        }
        // The text mixes a raw é with the entity &eacute;, and both must come out as é.
        HttpServer server = serve("<html><body><p>Caf\u00e9 &eacute;t\u00e9" + padding + "Zo\u00eb \u00e0 M\u00fcnchen</p></body></html>");
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // No base is given here, as the page has no links to resolve.
            assertTrue(new PdfUtil().htmlToPdf("http://127.0.0.1:" + server.getAddress().getPort() + "/reports/index.html", null, out, false));
            String text = new PdfTextExtractor(new PdfReader(out.toByteArray())).getTextFromPage(1);
            assertTrue(text, text.indexOf("Caf\u00e9 \u00e9t\u00e9") >= 0);
            assertTrue(text, text.indexOf("Zo\u00eb \u00e0 M\u00fcnchen") >= 0);
        }
        finally {
            server.stop(0);
        }
    }

    /**
     * Starts a server that answers every path under /reports/ with the page in UTF-8.
     */
    private HttpServer serve(String html) throws IOException {
        // Encoded once so the same byte count goes into the Content-Length header and the body.
        final byte[] page = html.getBytes("UTF-8");
        // Port 0 lets the system pick a free port, which callers read back through
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/reports/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Content-Type", "text/html;charset=UTF-8");
                // Sends a fixed length of page.length bytes; closing the body stream then ends the
                // exchange.
                exchange.sendResponseHeaders(200, page.length);
                OutputStream out = exchange.getResponseBody();
                out.write(page);
                out.close();
            }
        });
        server.start();
        return server;
    }

    public void testPageBreaksAndOrientation() throws Exception {
        // Each paragraph with pagebreak true starts a new page, so three paragraphs give three
        // pages.
        String xhtml = "<html><body><p>One</p><p pagebreak=\"true\">Two</p><p pagebreak=\"true\">Three</p></body></html>";
        ByteArrayOutputStream portrait = new ByteArrayOutputStream();
        assertTrue(new PdfUtil().htmlToPdf(new ByteArrayInputStream(xhtml.getBytes()), portrait, false));
        PdfReader reader = new PdfReader(portrait.toByteArray());
        assertEquals(3, reader.getNumberOfPages());
        // The size is read with rotation applied, so a page turned by rotation counts by how it is
        // shown.
        assertTrue(reader.getPageSizeWithRotation(1).getHeight() > reader.getPageSizeWithRotation(1).getWidth());
        assertTrue(new PdfTextExtractor(reader).getTextFromPage(3).indexOf("Three") >= 0);

        ByteArrayOutputStream landscape = new ByteArrayOutputStream();
        // The last argument true asks for landscape; the same markup still gives three pages.
        assertTrue(new PdfUtil().htmlToPdf(new ByteArrayInputStream(xhtml.getBytes()), landscape, true));
        reader = new PdfReader(landscape.toByteArray());
        assertEquals(3, reader.getNumberOfPages());
        assertTrue(reader.getPageSizeWithRotation(1).getWidth() > reader.getPageSizeWithRotation(1).getHeight());
    }

    public void testUnreachablePageGivesFalse() {
        // The fetch from port 1 fails, and htmlToPdf reports this by returning false; the test
        // declares no exception, so none is checked here.
        assertFalse(new PdfUtil().htmlToPdf("http://127.0.0.1:1/none.html", null, new ByteArrayOutputStream(), false));
    }
}
