package kacang.runtime.taglib;

import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.el.ELException;
import javax.servlet.jsp.tagext.Tag;

import kacang.util.Log;

/**
 * Evaluates the ${...} expressions of tag attributes and bodies.
 */
public class TagUtil {

    /**
     * Evaluates an expression with the page's expression evaluator. Null gives null, and
     * text without an expression is returned as it is. An expression that fails is logged
     * and gives null.
     */
    public static Object evaluate(String attribute, String expression, Class expectedType, Tag tag, PageContext pageContext) {
        if (expression == null) {
            return null;
        }
        if (expression.indexOf("${") < 0) {
            return expression;
        }
        try {
            return pageContext.getExpressionEvaluator().evaluate(expression, expectedType, pageContext.getVariableResolver(), null);
        }
        catch (ELException e) {
            Log.getLog(TagUtil.class).error("Error evaluating " + attribute + ": " + expression, e);
            return null;
        }
    }
}
