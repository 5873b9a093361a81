/*
 * An Xid whose global part is the local host's IP address text, or the loopback address if the
 * lookup fails, and whose branch part is a new RMI UID, so xids from one host differ only in their
 * branch.
 */
package com.selberix.transaction;

import java.net.InetAddress;
import java.rmi.server.UID;

import javax.transaction.xa.Xid;

public class CacheXid implements Xid
{
    private String globalId;
    private String branchId;

    public CacheXid ()
    {
        try
        {
            globalId = InetAddress.getLocalHost ().getHostAddress ();
        }
        catch (Exception x)
        {
            globalId = "127.0.0.1";
        }
        branchId = new UID ().toString ();
    }

    public final byte[] getBranchQualifier ()
    {
        return branchId.getBytes ();
    }

    public final int getFormatId ()
    {
        return 0;
    }
	
    public final byte[] getGlobalTransactionId ()
    {
        return globalId.getBytes ();
    }

    public final String toString ()
    {
        return globalId + ":" + branchId;
    }
}
