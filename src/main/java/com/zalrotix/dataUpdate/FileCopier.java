/*
 * Copies one file to a new path, deleting any existing target and creating missing parent
 * directories first. Returns true only when the source existed and the whole copy finished without
 * an exception.
 */
package com.zalrotix.dataUpdate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class FileCopier{
	public boolean copyFile(String oldPath, String newPath) {  
        try {  
        	File f = new File(newPath);
        	// The target is deleted even if the source turns out to be missing, so a false result
        	// can leave nothing at newPath.
        	if(f.exists()) f.delete();
        	f = new File(f.getParent());
        	if(!f.exists()) f.mkdirs();
        	
            File oldfile = new File(oldPath); 
            if (oldfile.exists()) {  
                try (InputStream inStream = new FileInputStream(oldPath);  
                     FileOutputStream fs = new FileOutputStream(newPath)) {  
                    byte[] buffer = new byte[1024];  
                    int byteread = 0;  
                    while ((byteread = inStream.read(buffer)) != -1) {  
                        fs.write(buffer, 0, byteread);  
                    }  
                    fs.flush();
                }
                return true;
            }
            else
            	return false;
        } catch (Exception e) {  
        	e.printStackTrace();  
        	return false;
        }  
    }
}
