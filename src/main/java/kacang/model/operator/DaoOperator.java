package kacang.model.operator;

/**
 * One condition of a DaoQuery: its SQL fragment and the value it binds.
 */
public interface DaoOperator {

    public String getQueryString();

    public Object getValue();
}
