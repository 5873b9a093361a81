package com.selberix.objects;

import com.selberix.jdbc.ConnectionInfo;
import com.selberix.jdbc.SysListProxy;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * Implementation of a CacheStatus class.
 */
public class StatusCode implements Serializable {

    /** public readonly OK Status Code */
    public static final StatusCode OK = new StatusCode(0);

    /**
     * Create a StatusCode from a numeric error code; 0 gives an OK status,
     * any other value an error status carrying that code.
     */
    public StatusCode(int code)
    {
        // Field initializers run after super(), so m_errorcode is reset to 0 and m_errortext to ""
        // before the body sets them.
        super();
        m_errorcode = code;
        // Code 0 is stored as the single byte '1', which isError() reads as success.
        if (code == 0)
        {
            m_statuscode = new byte[1];
            m_statuscode[0] = '1';
        }
        else
        {
            // A nonzero code is wrapped twice: a list holding the integer, nested inside an outer
            // list, so parse() can take it back out with getSysList and getInteger.
            try {
                ConnectionInfo con = new ConnectionInfo();
                Object codeList = SysListProxy.createSysList(con);
                SysListProxy.setInteger(codeList, code);
                Object statusList = SysListProxy.createSysList(con);
                SysListProxy.setSysList(statusList, codeList);
                byte[] data = SysListProxy.getBinaryData(statusList);

                // error status: '0', ' ', followed by the list data
                m_statuscode = new byte[data.length + 2];
                // For example, code 5 gives '0', ' ', then the outer list bytes; parse() later
                // reads the list starting at index 2.
                m_statuscode[0] = '0';
                m_statuscode[1] = ' ';
                System.arraycopy(data, 0, m_statuscode, 2, data.length);
            }
            catch (SQLException e)
            {
                // If the list cannot be built, only the error flag '0' is kept. m_errorcode still
                // holds the code, and parse() returns without reading anything because the array
                // is one byte long.
                m_statuscode = new byte[1];
                m_statuscode[0] = '0';
            }
        }
    }

    /**
     * Byte 0 is the status flag ('0' means error). When more than two bytes are present, bytes
     * from index 2 on hold the nested code/text list.
     */
    private byte[] m_statuscode ;
    private String m_errortext = "";
    private int m_errorcode = 0;


    /**
     * Create a StatusCode instance from a byte array
     * @param status_code the raw status bytes
     */
    public StatusCode(byte[] status_code)
    {
        // Parsing runs at once, so malformed bytes throw IllegalArgumentException from this
        // constructor.
        m_statuscode = status_code;
        parse();
    }

    /**
     * Create a StatusCode instance from a byte array
     *
     * The Database is ignored and the bytes are not parsed.
     *
     * @param status_code the raw status bytes
     * @param db ignored
     */
    public StatusCode(byte[] status_code, Database db)
    {
        // m_errortext is left null and m_errorcode stays 0 here; getText() and getCode() trigger
        // a later parse.
        m_statuscode = status_code;
        m_errortext = null;
    }

    /**
     * @return StatusCode as a byte array
     */
    public byte[] getBytes()
    {
        return m_statuscode;
    }

    /**
     * @return true if this return code represents an Error.
     */
    public boolean isError()
    {
        // Requires a non-null, non-empty array; only the first byte decides the result.
        if (m_statuscode[0] == '0')
        {
            // ERROR 
            return true;
        }
        return false;
    }

    /**
     * @return the error text (if any) from this StatusCode
     */
    public String getText()
    {
        // A parse happens here when the text is still null: not yet parsed, or an earlier parse
        // stored null.
        if (m_errortext != null)
            return m_errortext;
        parse();
        return m_errortext != null ? m_errortext : "";
    }

    /**
     * @return the numeric portion of this StatusCode
     */
    public int getCode()
    {
        // 0 means either no code or not yet parsed, so every call on an OK status parses again.
        if (m_errorcode != 0)
            return m_errorcode;
        parse();
        return m_errorcode;
    }

    /**
     * @return A String containing the code, the status and the status list, if present
     */
    public String toString()
    {
        // m_errortext is appended only when there are no status bytes; otherwise the decoded list
        // is appended instead.
        String text = "Code: " + m_errorcode;
        if (m_statuscode == null) text += "; Text: " + m_errortext;

        ConnectionInfo con = new ConnectionInfo();

        if (m_statuscode != null) {
            if (m_statuscode.length > 0)
            {
                char status = (char) m_statuscode[0];
                if (status == m_errorcode)
                    text += "; status: " + m_errorcode;
                else
                    text += "; status: " + status;
            }

            // print the error text and argument string, if
            // they are present.
            if (m_statuscode.length > 2)
            {
                // status & (sqlcode,'text')
                Object sysList = SysListProxy.createSysList(m_statuscode, m_statuscode.length - 2, 2, con);
                text += ","+sysList.toString();
            }
            else if (m_statuscode.length > 1 && m_statuscode[1] != ' ')
            {
                // status & (sqlcode,'text')
                Object sysList = SysListProxy.createSysList(m_statuscode, m_statuscode.length - 1, 1, con);
                text += ","+sysList.toString();
            }
        }

        return text;
    }

    /**
     * parse the byte array for statuscode
     */
    private void parse()
    {
        if (m_statuscode == null)
            return;

        ConnectionInfo connect = new ConnectionInfo();
        Object sysList;
        Object sysListElement;

        try {
            // Layouts: more than two bytes means flag, separator, then the list at index 2 (7
            // bytes gives a 5-byte list). Exactly two bytes with a non-space second byte means the
            // list starts at index 1. Anything shorter has no list.
            if (m_statuscode.length > 2)
            {
                // status & (sqlcode,'text')
                sysList = SysListProxy.createSysList(m_statuscode, m_statuscode.length - 2, 2, connect);
            }
            else if (m_statuscode.length > 1 && m_statuscode[1] != ' ')
            {
                // status & (sqlcode,'text')
                sysList = SysListProxy.createSysList(m_statuscode, m_statuscode.length - 1, 1, connect);
            }
            else
                return;

            // The outer list's first element is itself a list, whose integer and string give the
            // code and text.
            sysListElement = SysListProxy.getSysList(sysList);
            m_errorcode = SysListProxy.getInteger(sysListElement);
            m_errortext = SysListProxy.getString(sysListElement);

        }
        catch (SQLException e)
        {
            // Unchecked, so getText(), getCode() and the byte[] constructor can throw it without
            // declaring it.
            throw new IllegalArgumentException("Parse error: " + e.getMessage());
        }
    }

}
