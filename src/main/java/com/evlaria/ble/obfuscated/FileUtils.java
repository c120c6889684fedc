/*
 * Reads and writes whole text files with the platform default charset, printing and swallowing I/O
 * errors, and builds a manufacturer_model device name from Build fields. AppFiles relies on the
 * read and write pair for its cache files.
 */
package com.evlaria.ble.obfuscated;

import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class FileUtils {
    /**
     * Returns null for a null or missing file; otherwise reads in 1024-character chunks, and after
     * a read error returns whatever text was gathered before it.
     */
    public static String readFile(File file) {
        String strContent = null;
        if (file != null &&
            file.exists()) {
            StringBuffer stringBuffer = new StringBuffer();
            InputStreamReader inputStreamReader = null;
            try {
                inputStreamReader = new InputStreamReader(new FileInputStream(file));
                char[] cbuf = new char[1024];
                int len = 0;
                while ((len = inputStreamReader.read(cbuf)) != -1 ) {
                    stringBuffer.append(cbuf, 0, len);
                }
            } catch (FileNotFoundException fe) {
                fe.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }finally {
                // Closing in finally releases the stream on the error paths as well.
                if ( inputStreamReader != null) {
                    try {
                        inputStreamReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            strContent  = stringBuffer.toString();
        }
        return strContent;
    }

    /**
     * Creates the file if missing; FileOutputStream without append replaces any existing content.
     * The result is true only when both the write and the close succeed.
     */
    public static boolean writeFile(String strContent, File file) {
        OutputStreamWriter outputStreamWriter = null;
        boolean written = false;
        try {
            if (!file.exists()) {
                file.createNewFile();
            }

            outputStreamWriter = new OutputStreamWriter(new FileOutputStream(file));

            outputStreamWriter.write(strContent);

            written = true;
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (outputStreamWriter != null) {
                try {
                    outputStreamWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // close flushes the writer's buffer, so a failed close turns the result back
                    // to false even after write returned.
                    written = false;
                }
            }
        }

        return written;
    }

    public static String getDeviceName() {
        // Missing fields become "unknown", so both null gives "unknown_unknown".
        return getManufacturer() + "_" + getModel();
    }

    public static String getManufacturer() {
        String manu = Build.MANUFACTURER;
        return manu != null ? manu : "unknown";
    }

    public static String getModel() {
        String model = Build.MODEL;
        return model != null ? model : "unknown";
    }
}
