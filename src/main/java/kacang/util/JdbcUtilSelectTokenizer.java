package kacang.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Stack;

/**
 *
 * Utility class that parses the SQL statement into tokens and tries to get a list of
 * database attribute names appearing in the "SELECT <attribute_list> FROM ..."
 * <p>
 * The following is the list of SQL statement parts to be processed:<br>
 * - SELECT [DISTINCT] <att_1>, <att_2>, <att_3>, ... FROM<br>
 * - [att_N] = <attribute_name>[.*]<br>
 * - [att_N] = <attribute_name|function> [AS] <alias_name><br>
 * @todo Read the parameters as well or if possible, get the PreparedStatement parameter list
 *
 */

public class JdbcUtilSelectTokenizer
{
  /**
   * One logger is shared by all instances of the tokenizer.
   */
  public static Log log = Log.getLog(JdbcUtilSelectTokenizer.class);

  static final int NORMAL       = 0;
  static final int ESCAPE_CHAR  = 10;
  static final int IN_FUNCTION  = 20;
  static final int IN_QUOTES     = 30;

  /**
   * The scan position is per instance and never reset, so an instance parses only the statement
   * given to its constructor.
   */
  private int             ptr             = 0;
  private int             sqlColumnsLen   = 0;  // SELECT <columns> FROM
  private Collection      attributeList   = new ArrayList();


  private boolean         attributeFound;


  public JdbcUtilSelectTokenizer(String sql)
  {
    processSql(sql);
  }

  /**
   * Returns a list of database attributes contained in the query returned.
   * Whenever "select * from ..." a string "*" will be returned in the list
   * @return the extracted attribute list
   */
  public Collection getAttributeList()
  {
    log.debug("SQL attribute list extracted: " + attributeList);
    return attributeList;
  }

  /**
   * Parses the SQL and extracts the database attributes in the SELECT statement.
   * @param sql
   */
  protected void processSql(String sql)
  {
    String sqlColumns = null;
    String token = null;
    String prevToken = null;
    Stack tokenStack = null;
    int startIdx = -1;
    int fromIdx = -1;

    if (sql == null)
    {
    }
    else
    {
      sql = sql.trim();
      sqlColumns = sql.toLowerCase();
      tokenStack = new Stack();
      // The column list is taken to start after "select" and one separator, at index 7, or at 16
      // after "distinct ". The DISTINCT check needs a statement of at least 15 characters.
      startIdx = "select ".length();
      if ("distinct".equals(sqlColumns.substring(startIdx, startIdx + "distinct".length())))
      {
        startIdx += "distinct ".length();
      }
      // Only a "from" with whitespace on both sides ends the column list, so a name such as
      // fromDate is skipped. The statement must contain such a FROM.
      fromIdx = sqlColumns.indexOf("from");
      while(true)
      {
        if (Character.isWhitespace(sqlColumns.charAt(fromIdx-1)) &&
            Character.isWhitespace(sqlColumns.charAt(fromIdx+4)))
        {
          break;
        }
        fromIdx = sqlColumns.indexOf("from", fromIdx+1);
      }

      // Indexes come from the lowercased copy, but the text is cut from the trimmed original, so
      // names and aliases keep their case.
      sqlColumns = sql.substring(startIdx, fromIdx);           // <sqlColumns>
      sqlColumnsLen = sqlColumns.length();

      // The last column has no trailing comma, so after the loop the final token is added as well.
      // With an empty column list that token is null.
      prevToken = token = nextToken(sqlColumns);
      while (token != null)
      {
        // Commas are never pushed, so when a comma ends a column the stack top is its last word,
        // which is the alias when there is one. For "a AS b," it is "b".
        if (! ",".equals(token))
        {
          tokenStack.push(token);
        }
        if (attributeFound)
        {
          attributeList.add(tokenStack.peek());
        }
        prevToken = token;
        token = nextToken(sqlColumns);
      } // while

      // last token in the list
      attributeList.add(prevToken);
    }
  }

  /**
   * Retrieves the next token in the list of characters found in the SQLStatement
   * @param sqlColumns
   */
  protected String nextToken(String sqlColumns)
  {
    char ch = 0;
    StringBuffer buffer = new StringBuffer();
    int parenCount = 0;
    String token = null;
    boolean tokenFound = false;
    int state = NORMAL;
    char quoteType = '"';

    // Reset on every call. It becomes true only when a comma ends the token.
    attributeFound = false;

    while (!tokenFound && ptr < sqlColumnsLen)
    {
      ch = sqlColumns.charAt(ptr);
      ptr ++;

      switch (state)
      {
        case NORMAL:
          // A comma ends the current word. It is returned as "," only when nothing precedes it, as
          // in "a , b".
          if (ch == ',')
          {
            if (buffer.length() == 0)
            {
              buffer.append(",");
            }
            tokenFound = true;
            attributeFound =true;
          }
          else if (ch == '.')
          {
              // A dot ends the word without marking an attribute. "ddd.ddd" yields "ddd" twice,
              // and only the last part is kept.
              tokenFound = true;
          }
          else if ((ch == '\'') || (ch == '"'))
          {
            // Only the same quote character closes it, so the other kind may appear inside. The
            // quotes themselves are dropped, and the closing one ends the token.
            quoteType = ch;
            state = IN_QUOTES;
          }
          else if (ch == '(')
          {
            // Inside parentheses, commas and spaces stay in the token, so CONCAT(333,33 33) is a
            // single token.
            buffer.append(ch);
            parenCount ++;
            state = IN_FUNCTION;
          }
          else if (ch == ' ' || ch == '\r' || ch == '\n' || ch == '\t')
          {
            // token found if buffer is not empty
            if (buffer.length() > 0)
            {
              tokenFound = true;
            }
          }
          else
          {
            buffer.append(ch);
          }
          break;
        // The backslash is already in the buffer. The next character is kept as is and cannot
        // close the quotes, so 'bB\'b' gives bB\'b.
        case ESCAPE_CHAR:
          buffer.append(ch);
          state = IN_QUOTES;
          break;
        case IN_QUOTES:
          if (ch == quoteType)
          {
            state = NORMAL;
            tokenFound = true;
          }
          else if (ch == '\\')
          {
            buffer.append(ch);
            state = ESCAPE_CHAR;
          }
          else
          {
            buffer.append(ch);
          }
          break;
        case IN_FUNCTION:
          if (ch == '(')
          {
            buffer.append(ch);
            parenCount ++;
            state = IN_FUNCTION;
          }
          else if (ch == ')')
          {
            buffer.append(ch);
            parenCount --;
            // At depth zero the state returns to NORMAL, but the token goes on until a separator.
            if (parenCount == 0)
            {
              state = NORMAL;
            }
            else
            {
              state = IN_FUNCTION;
            }
          }
          else
          {
            buffer.append(ch);
          }
          break;
      }
    } // while

    // A null result means no more tokens and ends the caller's loop.
    if (buffer.length() > 0)
    {
      token = buffer.toString();
    }

    return token;
  }

  public static void main(String[] args)
  {
    long startTime = System.currentTimeMillis();
    JdbcUtilSelectTokenizer stmt = new JdbcUtilSelectTokenizer(
      "SELECT DISTINCT 11.111, 22.222, CONCAT(333,33 33) AS 333, 444 AS 444, 55.5555 555, \"101 010\" AS 101010, 'aAa' AaA, 'bB\\'b' AS \"BBb bBB\", ccc, ddd.ddd " +
      "FROM tbl");

    Collection attributeList = stmt.getAttributeList();
    long timeTaken = System.currentTimeMillis() - startTime;
    System.out.println(timeTaken + " ms: " + attributeList);
  }
}
