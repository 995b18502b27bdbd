package kacang.util;

import com.lowagie.text.DocListener;
import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.html.SAXmyHtmlHandler;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.htmlparser.Parser;
import org.htmlparser.Remark;
import org.htmlparser.Tag;
import org.htmlparser.Text;
import org.htmlparser.tags.ImageTag;
import org.htmlparser.tags.LinkTag;
import org.htmlparser.util.ParserException;
import org.htmlparser.visitors.NodeVisitor;
import org.w3c.tidy.Tidy;
import org.xml.sax.Attributes;

/**
 * Kacang utility class for generating PDFs from HTML pages.  This class makes use of the HTMLTidy
 * library to convert the HTML on the page to XHTML (needed for iText's SAX handler).
 */
public class PdfUtil
{
    /**
     * Converts the HTML in a page to a PDF.
     * @param url the URL to get the HTML from
     * @param baseUrl the base URL used to create absolute URLs for links and images, can be null (in this case, no conversion to absolute URLs will take place)
     * @param out the OutputStream to write the PDF to
     * @param isLandscape true if the page is to be printed in landscape mode
     * @return false if the conversion failed
     */
    public boolean htmlToPdf(String url, String baseUrl, OutputStream out, boolean isLandscape)
    {
        try
        {
            // read HTML from URL
            String html = readFromUrl(url);
            // Links and images are rewritten before tidying, so the URL parser sees the page as
            // fetched. With a null baseUrl this step returns the HTML unchanged.
            html = makeUrlAbsolute(html, baseUrl);
            // iText's SAX handler needs well-formed XHTML, so tidying has to come after the URL
            // rewrite and before parsing.
            html = tidyHtml(html);

            // make PDF
            return htmlToPdf(new ByteArrayInputStream(html.getBytes("UTF-8")), out, isLandscape);
        }
        catch (Exception e)
        {
            // Any failure, whether fetching, tidying or building the PDF, is logged here instead
            // of being thrown.
            Log.getLog(getClass()).error("PdfUtil.htmlToPdf error: " + e.toString(), e);
        }
        return false;
    }

    /**
     * Converts HTML from a stream to a PDF.
     * @param in the InputStream to get the HTML from - must be in valid XHTML
     * @param out the OutputStream to write the PDF to
     * @param isLandscape true if the page is to be printed in landscape mode
     * @return false if the conversion failed
     */
    public boolean htmlToPdf(InputStream in, OutputStream out, boolean isLandscape)
    {
        try
        {
            // PDF document
            Document document;
            // Both orientations use A4 with 50-point margins on every side. Landscape only swaps
            // the page's width and height.
            if (!isLandscape)
                document = new Document(PageSize.A4, 50, 50, 50, 50);
            else
                document = new Document(PageSize.A4.rotate(), 50, 50, 50, 50);
            // The writer has to be attached before parsing starts, so that content added by the
            // handler reaches out.
            PdfWriter.getInstance(document, out);

            // HTML parser, external general entities disabled
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Stops the parser from resolving external general entities declared in the input, and
            // from fetching the DTD that Tidy's doctype names, which needs the network.
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            SAXParser parser = factory.newSAXParser();
            // Parsing drives the whole PDF build, because the handler adds content and page breaks
            // as elements arrive.
            parser.parse(in, new PdfHtmlHandler(document));

            // close document
            document.close();
            return true;
        }
        catch (Exception e)
        {
            // If an exception is thrown before the close above, the document is left unclosed.
            Log.getLog(getClass()).error("PdfUtil.htmlToPdf error: " + e.toString(), e);
        }
        return false;
    }

    /**
     * Reads content from a URL.
     * @param url the URL to read
     * @return the content
     * @throws IOException if there is an error reading the URL
     */
    protected String readFromUrl(String url) throws java.io.IOException
    {
        URL u = new URL(url);
        InputStreamReader in = new InputStreamReader(u.openStream(), "UTF-8");
        try
        {
            StringBuffer result = new StringBuffer();
            char[] buffer = new char[1024];
            int len = in.read(buffer);
            // The loop ends when read returns -1 at the end of the stream.
            while (len > 0)
            {
                result.append(buffer, 0, len);
                len = in.read(buffer);
            }
            return result.toString();
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Converts HTML contents to valid XHTML using the HTMLTidy library.
     * @param html the HTML
     * @return the XHTML
     * @throws IOException if there is an error reading the HTML
     */
    protected String tidyHtml(String html) throws java.io.IOException
    {
        // tidy options
        Tidy tidy = new Tidy();
        tidy.setXHTML(true);
        // A wrap length of 1000 keeps Tidy from breaking most lines.
        tidy.setWraplen(1000);
        // Quiet mode and disabled warnings keep Tidy's diagnostics out of the output.
        tidy.setQuiet(true);
        tidy.setShowWarnings(false);
        // Numeric entities need no DTD to be read back.
        tidy.setNumEntities(true);
        tidy.setInputEncoding("UTF-8");
        tidy.setOutputEncoding("UTF-8");

        // tidy the code
        ByteArrayInputStream in = new ByteArrayInputStream(html.getBytes("UTF-8"));
        ByteArrayOutputStream xhtml = new ByteArrayOutputStream();
        tidy.parse(in, xhtml);
        html = new String(xhtml.toByteArray(), "UTF-8");
        return html;
    }

    /**
     * Changes all relative URLs (images and links) to absolute URLs based on a base URL.
     * @param html the HTML
     * @param baseUrl the base URL
     * @return the HTML with the links changed
     */
    protected String makeUrlAbsolute(String html, String baseUrl)
    {
        // do nothing if there is no baseURL
        if (baseUrl == null)
        {
            return html;
        }

        try
        {
            Parser parser = Parser.createParser(html, null);
            AbsoluteUrlVisitor visitor = new AbsoluteUrlVisitor(parser, baseUrl);
            parser.visitAllNodesWith(visitor);
            return visitor.getModifiedResult().toString();
        }
        catch (ParserException e)
        {
            // On a parse error the unmodified HTML is returned, so the conversion continues with
            // relative URLs.
            Log.getLog(getClass()).error("Unable to make URLs absolute: " + e.toString());
        }
        return html;
    }

    /**
     * Visitor class used to parse HTML and make URLs in it absolute.
     */
    protected static class AbsoluteUrlVisitor extends NodeVisitor
    {
        private StringBuffer modifiedResult;
        private String baseUrl;
        private String rootUrl;
        private Parser parser;

        public AbsoluteUrlVisitor(Parser parser, String baseURL)
        {
            super(true, true);
            // The parser's default node factory makes LinkTag and ImageTag nodes, which visitTag
            // hands to visitLinkTag and visitImageTag.
            this.parser = parser;

            // initialize stuff
            this.modifiedResult = new StringBuffer();
            this.baseUrl = baseURL;
            if (!baseUrl.endsWith("/"))
                baseUrl += "/";
            this.rootUrl = baseURL;
            if (baseUrl.startsWith("http://") || baseUrl.startsWith("https://"))
            {
                int i = baseUrl.indexOf("/", 8);
                if (i > 0)
                {
                    this.rootUrl = baseUrl.substring(0, i) + "/";
                }
            }
        }

        public void visitImageTag(ImageTag imageTag)
        {
            // get the image URL
            String newUrl;
            String url = imageTag.getImageURL();
            if (url.startsWith("http://") || url.startsWith("https://"))
            {
                newUrl = url;
            }
            else if (url.startsWith("/"))
            {
                newUrl = rootUrl + url.substring(1);
            }
            else
            {
                newUrl = baseUrl + url;
            }
            // Only the tag is changed here; visitTag appends it with the new URL.
            imageTag.setImageURL(newUrl);
        }

        public void visitLinkTag(LinkTag linkTag)
        {
            // get the page URL
            String newUrl;
            String url = linkTag.getLink();
            // javascript: and mailto: links are left untouched. Other links follow the same rules
            // as images.
            if (linkTag.isJavascriptLink() || linkTag.isMailLink())
            {
                newUrl = url;
            }
            else if (url.startsWith("http://") || url.startsWith("https://"))
            {
                newUrl = url;
            }
            else if (url.startsWith("/"))
            {
                newUrl = rootUrl + url.substring(1);
            }
            else
            {
                newUrl = baseUrl + url;
            }
            // Only the tag is changed here; visitTag appends it with the new URL.
            linkTag.setLink(newUrl);
        }

        public void visitEndTag(Tag endTag)
        {
            modifiedResult.append(endTag.toHtml());
        }

        public void visitStringNode(Text stringNode)
        {
            modifiedResult.append(stringNode.toHtml());
        }

        public void visitRemarkNode(Remark remark)
        {
            modifiedResult.append(remark.toHtml());
        }

        /**
         * Links and images are rewritten first; every tag is then copied through. Only its start
         * tag is appended, as the children and the end tag of a composite tag are visited after it.
         */
        public void visitTag(Tag tag)
        {
            if (tag instanceof ImageTag)
            {
                visitImageTag((ImageTag) tag);
            }
            else if (tag instanceof LinkTag)
            {
                visitLinkTag((LinkTag) tag);
            }
            modifiedResult.append("<" + tag.getText() + ">");
        }

        public StringBuffer getModifiedResult()
        {
            return modifiedResult;
        }
    }

    /**
     * XHTML SAX handler for iText (includes support for page breaks).
     */
    protected static class PdfHtmlHandler extends SAXmyHtmlHandler
    {
        /**
         * Any element carrying an attribute with this name starts a new page once the element
         * itself has been handled. The attribute's value is ignored.
         */
        public String PAGE_BREAK = "pagebreak";

        public PdfHtmlHandler(DocListener document)
        {
            super(document);
        }

        public void startElement(String uri, String lname, String name, Attributes attrs)
        {
            // The base handler runs first, so the element is processed before any page break.
            super.startElement(uri, lname, name, attrs);

            for (int i = 0; i < attrs.getLength(); i++)
            {
                String attribute = attrs.getQName(i);

                if (PAGE_BREAK.equals(attribute))
                {
                    // Page breaks
                    try {
                        // A failure to start a new page is ignored.
                        document.newPage();
                    } catch (Exception e) {
                    }
                    // At most one page break is added per element.
                    break;
                }
            }
        }
    }

    /**
     * Some example code to show how to use this class.
     */
    public static void main(String[] args)
    {
        String url = "http://localhost/play/test/demoReport.html";
        String baseUrl = "http://localhost/play/test/";
        String outputFile = "C:/temp/report.pdf";
        try
        {
            // Writes a landscape PDF, resolving relative URLs against the page's own directory.
            new PdfUtil().htmlToPdf(url, baseUrl, new FileOutputStream(outputFile), true);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
    }
}
