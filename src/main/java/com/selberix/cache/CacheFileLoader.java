package com.selberix.cache;

import com.selberix.MachineInfo;
import com.selberix.classes.File;
import com.selberix.classes.FileBinaryStream;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheInputStream;
import com.selberix.objects.Database;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

/** 
 * This class contains methods for sending or receiving <code>File</code> object to/from the server.
 *
 */
public class CacheFileLoader {
    /**
     * Sends general file to the server
     * @param db Database
     * @param fileName Full path to file on client filesystem
     * @return Name of <code>File</code> object on the server 
     * @throws CacheException
     * @throws java.io.IOException
     */
    public static String sendFile(Database db, String fileName) throws CacheException, java.io.IOException {        
        // Only the base name of the local path is used to name the server file.
        String localFile = new java.io.File(fileName).getName();
        
        // The server name is chosen before the local stream is opened, so a failure here leaves no
        // stream open.
        File _file = createTempFile(db, localFile);        
        InputStream in = new FileInputStream(fileName);
        try {
            transfer(in, _file);
        } finally {
            in.close();
        }
        
        return _file.get_name();
    }

    /**
     * Sends character stream to the server
     * @param db Database
     * @param r Reader to read data from
     * @return Name of <code>File</code> object on the server
     * @throws CacheException
     * @throws IOException
     */
    public static String sendStream(Database db, Reader r) throws CacheException, IOException {
        File file = createTempFile(db, MachineInfo.getExeName());
        transfer(r, file);

        return file.get_name();
    }

    /**
     * Retrieves file from the server. This method supports both character and binary content.
     *
     * @param db Database
     * @param cacheFile Name of <code>File</code> object on the server.
     * @param localFile Full path to file on client filesystem where data should be written to.
     * @throws CacheException
     * @throws IOException
     */
    public static void receiveFile(Database db, String cacheFile, String localFile)
            throws CacheException, IOException {
        // The stream is closed by transfer as well; closing it again in finally has no effect.
        OutputStream out = new FileOutputStream(localFile);
        try {
            FileBinaryStream fbs = new FileBinaryStream(db);
            fbs._linkToFile(cacheFile);
            InputStream in = new CacheInputStream(fbs);
            try {
                transfer(in, out);
            } finally {
                in.close();
            }
        } finally {
            out.close();
        }
    }

    /**
     * Deletes <code>File</code> object from the server.
     * @param db Database
     * @param cacheFile File name on the server
     * @throws CacheException
     */
    public static void removeFile(Database db, String cacheFile) throws CacheException {
        File.delete(db, cacheFile);
    }

    private static void transfer(Reader in, File file) throws CacheException, IOException {
        file.open("WSN");
        // Copies in chunks of up to 16000 chars. The Reader is left open for the caller.
        char buffer[] = new char[16000];
        for (;;) {
            int len = in.read(buffer);
            if (len < 0)
                break;
            String s = new String(buffer, 0, len);
            file._write(s);
        }
        file.close();
    }

    private static void transfer(InputStream in, File file) throws CacheException, IOException {
        FileBinaryStream fbs = new FileBinaryStream(file.getDatabase());
        fbs._linkToFile(file.get_name());
        transfer(in, fbs.getOutputStream());
        file.close();
    }

    private static void transfer(InputStream in, OutputStream out) throws java.io.IOException {
        // available() only sizes the buffer. A non-positive value falls back to 16000 bytes.
        int bufSize = in.available();
        if (bufSize < 1)
            bufSize = 16000; // default chunk size
        else {
            // The buffer is capped at half the free heap and at 1024000 bytes. For example,
            // available 5,000,000 with 10,000,000 free gives 1,024,000.
            long memory = Runtime.getRuntime().freeMemory() / 2;
            if (memory > 1024000)
                memory = 1024000;
            if (bufSize > memory)
                bufSize = (int)memory;
        }
        byte[] buffer = new byte[bufSize];
        for (;;) {
            int len = in.read(buffer, 0, bufSize);
            if (len < 0)
                break;
            out.write(buffer, 0, len);
        }
        out.flush();
        // Both streams are closed once the copy succeeds.
        out.close();
        in.close();
    }

    public static String createTempFileName(Database db, String baseName) throws CacheException {
        return createTempFile(db, baseName).get_name();
    }

    public static File createTempFile(Database db, String baseName) throws CacheException {
        // dotPos > 0 keeps the extension, so a name starting with a dot, like ".cfg", gets the
        // number at the end.
        int dotPos = baseName.lastIndexOf('.');
        String tempFileName;
        for (;;) {
            // Adds a number from 0 to 9999 from the clock before the extension, e.g. "data.txt"
            // becomes "data4321.txt". It retries until no server file has that name.
            long rnd = System.currentTimeMillis() % 10000;
            if (dotPos > 0)
                tempFileName = new StringBuffer().append(baseName.substring(0, dotPos)).append(rnd).append(baseName.substring(dotPos)).toString();
            else
                tempFileName = new StringBuffer().append(baseName).append(rnd).toString();

            if (!File.exists(db, tempFileName))
                break;
        }
        // The File object is only named here; nothing is created on the server until it is
        // written.
        File _file = new File(db);
        _file.set_name(tempFileName);

        return _file;
    }
}
