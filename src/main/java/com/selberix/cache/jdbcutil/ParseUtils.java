package com.selberix.cache.jdbcutil;

import com.selberix.objects.CacheException;

import java.util.StringTokenizer;

/**
 * Helpers for reading SQL text token by token. The tokenizer must return its delimiters as tokens.
 */
public class ParseUtils {

    /**
     * Skips the select list up to the FROM keyword (FROM inside parentheses does not count), then
     * appends "from" and the table name as written to sql and returns that name. For example,
     * the tokens of "a, b from Sample.Person where x=1" append "from Sample.Person ", return "Sample.Person" and leave "where x=1" in the tokenizer.
     */
    public static String retrieveTableNameFromQuery(StringTokenizer tokens, StringBuffer sql)
        throws CacheException {
        int depth = 0;
        String token = null;
        while (tokens.hasMoreTokens()) {
            token = tokens.nextToken();
            depth += count(token, '(') - count(token, ')');
            if (depth == 0 && token.equalsIgnoreCase("FROM"))
                break;
            token = null;
        }
        if (token == null)
            throw new CacheException("No FROM clause in query");
        sql.append(token).append(' ');
        StringBuffer name = new StringBuffer();
        String end = "";
        while (tokens.hasMoreTokens()) {
            token = tokens.nextToken();
            boolean blank = token.trim().length() == 0;
            if (blank && name.length() == 0)
                continue;
            if (blank || token.equals(",")) {
                end = token;
                break;
            }
            name.append(token);
        }
        if (name.length() == 0)
            throw new CacheException("No table name in query");
        sql.append(name).append(end);
        return name.toString();
    }

    private static int count(String s, char c) {
        int n = 0;
        for (int i = 0; i < s.length(); i++)
            if (s.charAt(i) == c)
                n++;
        return n;
    }
}
