/*
 * Builds the token stream for each indexed field: standard tokenizing and filtering, then any
 * filter classes named in an application property, then lowercasing and English stop-word removal.
 * The property is read on every call, so a changed value applies to the next stream built.
 */
package kacang.services.indexing;

import java.io.Reader;
import java.lang.reflect.Constructor;
import java.util.StringTokenizer;

import kacang.Application;
import kacang.util.Log;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.StopAnalyzer;
import org.apache.lucene.analysis.StopFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;

/**
 * Tokenizes the contents of Reader
 */
public class KacangAnalyzer extends Analyzer {
    
    /**
     * Whitespace-separated list of fully qualified class names, each needing a public constructor
     * that takes a TokenStream.
     */
    public static final String FILTER_PROPERTY = "kacang.services.indexing.filters";
    
    public KacangAnalyzer() {
        super();
    }
    
    public TokenStream tokenStream(String fieldName, Reader reader) {
        TokenStream ts = new StandardTokenizer(reader);
        ts = new StandardFilter(ts);
        
        String property = Application.getInstance().getProperty(FILTER_PROPERTY);
        if (property != null && !"".equals(property)) {
            StringTokenizer tokenizer = new StringTokenizer(property);
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                try {
                    // Each filter wraps the chain built so far, so the listed order is the order
                    // tokens pass through; a class that fails to load or construct is logged and
                    // skipped.
                    Class filter = Class.forName(token);
                    Constructor con = filter.getConstructor(new Class[] { TokenStream.class });
                    ts = (TokenStream) con.newInstance(new Object[] { ts });
                }
                catch (Exception e) {
                    Log.getLog(KacangAnalyzer.class).error("Error while instantiating filter "+token, e);
                }
            }
        }
        
        // Lowercasing runs before the stop filter so that capitalised words such as "The" still
        // match the lowercase stop list.
        ts = new LowerCaseFilter(ts);
        ts = new StopFilter(ts, StopAnalyzer.ENGLISH_STOP_WORDS);
        return ts;
    }
}
