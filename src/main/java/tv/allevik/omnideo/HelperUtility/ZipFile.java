/*
 * Unpacks a zip archive into a target folder, creating the folder in the constructor. unzip reads
 * the entries in order, skips any entry whose resolved path falls outside the folder, creates
 * folders and copies each file's bytes. Any exception is logged and ends the extraction; files
 * already written stay in place. Entry names are joined to the folder path by plain concatenation,
 * so the folder path is expected to end with a separator.
 */
package tv.allevik.omnideo.HelperUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import logger.Log;

public class ZipFile {
    private final String TAG = "ZipFile";
    private String _location;
    private String _zipFile;

    public ZipFile(String zipFile, String folderLocation) {
        this._zipFile = zipFile;
        this._location = folderLocation;
        _dirChecker("");
    }

    public void unzip() {
        try {
            FileInputStream fin = new FileInputStream(_zipFile);
            ZipInputStream zin = new ZipInputStream(fin);
            // The trailing separator keeps the prefix test exact, so for base "/data/out/" a
            // resolved "/data/out2/x" is rejected, while "/data/out/x" passes.
            String basePath = new File(_location).getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath += File.separator;
            }
            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null) {
                Log.v(TAG, "[unzip] " + ze.getName());

                // Skip entries that would be written outside the target folder
                if (!new File(_location + ze.getName()).getCanonicalPath().startsWith(basePath)) {
                    zin.closeEntry();
                    continue;
                }
                if (ze.isDirectory()) {
                    _dirChecker(ze.getName());
                } else {
                    File outFile = new File(_location + ze.getName());
                    // An archive need not list a file's folder as an entry of its own
                    outFile.getParentFile().mkdirs();
                    FileOutputStream fout = new FileOutputStream(outFile);
                    int i;
                    // Copies one byte per call until the entry's data ends with -1.
                    while ((i = zin.read()) != -1) {
                        fout.write(i);
                    }

                    zin.closeEntry();
                    fout.close();
                }
            }
            zin.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "[unzip]" + e.getMessage(), e);
        }
    }

    // Create folder if not exists
    private void _dirChecker(String dir) {
        File f = new File(_location + dir);
        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }
}
