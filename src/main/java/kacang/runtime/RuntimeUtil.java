/*
 * Writes a Throwable into the servlet response as an HTML error block with its stack trace. Both
 * texts are escaped so that markup in them shows as text.
 */
package kacang.runtime;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import kacang.util.Log;

/**
 * Helpers for the filter and the tags.
 */
public class RuntimeUtil {

    /**
     * Writes an error, with its stack trace, into the response as HTML.
     */
    public static void displayException(ServletRequest request, ServletResponse response, Throwable t) {
        try {
            StringWriter trace = new StringWriter();
            // The trace is captured into a String first so that it can be escaped before it is
            // written.
            t.printStackTrace(new PrintWriter(trace));
            PrintWriter out = response.getWriter();
            out.println("<div class=\"error\"><b>Error: " + escape(t.toString()) + "</b><pre>");
            out.println(escape(trace.toString()));
            out.println("</pre></div>");
        }
        catch (Exception e) {
            // Failures while writing, such as getWriter throwing because the output stream is
            // already in use, are logged and not rethrown.
            Log.getLog(RuntimeUtil.class).error("Unable to display exception " + t.toString(), e);
        }
    }

    /**
     * Replaces <, > and & with entities and copies every other character, quotes included, as it
     * is: "a<b" becomes "a&lt;b".
     */
    private static String escape(String text) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '<') {
                buffer.append("&lt;");
            }
            else if (c == '>') {
                buffer.append("&gt;");
            }
            else if (c == '&') {
                buffer.append("&amp;");
            }
            else {
                buffer.append(c);
            }
        }
        return buffer.toString();
    }
}
