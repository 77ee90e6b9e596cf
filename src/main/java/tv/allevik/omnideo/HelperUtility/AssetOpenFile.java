/*
 * Gets a file descriptor for a bundled asset by first turning it into a File through FileUtils and
 * then opening that File read-write.
 */
package tv.allevik.omnideo.HelperUtility;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;

public class AssetOpenFile 
{
	/**
	 * Throws IOException when the file cannot be opened; the caller receives the plain
	 * FileDescriptor, not the ParcelFileDescriptor that owns it.
	 */
	static public  FileDescriptor open(Context aContext, String fileName) throws IOException 
    {
        File file = FileUtils.fileFromAsset(aContext, fileName);

        ParcelFileDescriptor pFD = ParcelFileDescriptor.open( file , ParcelFileDescriptor.MODE_READ_WRITE );

        return pFD.getFileDescriptor();      
    }
}
