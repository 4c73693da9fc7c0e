/*
 * Keeps a flat directory of cached files named by caller-supplied keys, plus fixed temporary files
 * for photos and scans. Construction creates the directory with a .nomedia marker and starts a
 * background trim; both store methods, invalidate, both cleanups and clear do nothing if that
 * setup failed. Photo capture takes two steps: initPhotoTemporaryFile records the names of the
 * images in the gallery, and verifyFileAndCleanPhotoGallery later treats any name missing from
 * that record as the newly taken photo. So the second call only gives a correct result after the
 * first.
 */
package fr.drasaria.beamy.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore.Images.Media;

import fr.drasaria.beamy.PrixingApplication;
import fr.drasaria.util.Helper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

/**
 * Helper class for managing disk caching of files.
 * 
 */
public class DiskCache {
    private static final String TAG = "DiskCache";

    /**
     * Root of every cached file; getFile resolves names directly inside it, without subfolders.
     */
    private File mStorageDirectory;
    /**
     * True only when the directory exists and holds .nomedia; the write and delete methods check
     * it first.
     */
    private boolean mCacheInitSuccess=false;
    
    /**
     * Lower-cased display names of gallery images at snapshot time; only the keys matter, the
     * value 1 is a marker.
     */
    public HashMap<String, Integer> mGalleryList=new HashMap<String, Integer>();
    
    /**
     * A background trim starts on each construction, even when setup failed; cleanupSimple then
     * returns at once.
     */
    public DiskCache(File directory) {
    	Logger.log(TAG, "Init disk cache:"+directory);
    	this.mStorageDirectory=directory;
    	mCacheInitSuccess=createDirectory(this.mStorageDirectory);
    	new CleanCacheTask().execute();
    }
    
    public boolean isSuccessfullyInitialized(){
    	return mCacheInitSuccess;
    }
    
	/**
	 * Rebuilds the snapshot from scratch, so names from an earlier capture do not linger.
	 */
	private void fillPhotoList(Activity activity){
    	mGalleryList.clear();
    	String[] imgProjection = {Media.DISPLAY_NAME}; 
        Uri images = Media.EXTERNAL_CONTENT_URI;
        Cursor cur = null;
		if (images!=null)
			cur = activity.getContentResolver().query(images, imgProjection, null, null, null);

		if (cur != null && cur.moveToFirst()){
            String name;
            int nameColumn =
                    cur.getColumnIndex(Media.DISPLAY_NAME);
            do {
                name = cur.getString(nameColumn);
                // Names are stored lower-cased so the later comparison ignores case.
                if (name!=null)
                	mGalleryList.put(name.toLowerCase(), 1);
           } while (cur.moveToNext());
    	}
        if (cur!=null)
        	cur.close();
    }
    
    @SuppressLint("WorldWriteableFiles")
	public void initPhotoTemporaryFile(Activity activity){
    	fillPhotoList(activity);
    	File file = new File(activity.getFilesDir(), "prixingtmp.jpg");
        file.delete(); 
    	try{
    		
    		// Opening and closing the output stream in private mode creates the empty file.
    		activity.openFileOutput("prixingtmp.jpg", Context.MODE_PRIVATE).close();
    	}catch(IOException ioe){
    	    Logger.log(TAG, "Error creating "+file.toString());
    	    PrixingApplication.getInstance().reportErrorToCapptain("Impossible to initialize photo file"+ file.toString());
    	}
    }
    
    /**
     * Handles only the first gallery image whose name was not in the snapshot. It copies that
     * image over outputFile when it is larger, then deletes the gallery entry unless the copy
     * failed.
     */
    public void verifyFileAndCleanPhotoGallery(Activity activity, File outputFile){
		String[] imgProjection ={Media.SIZE, Media.DISPLAY_NAME, Media.DATA, Media._ID}; 
	    Uri images = Media.EXTERNAL_CONTENT_URI;
	    Cursor cur = null;        
		if (images!=null && outputFile!=null)
				cur = activity.getContentResolver().query(images, imgProjection, null, null, null);
		
		if (cur != null && cur.moveToFirst()){
	        String name;
	        int nameColumn = cur.getColumnIndex(Media.DISPLAY_NAME);
	        
	        do {
	            name = cur.getString(nameColumn);
	            // Null names are skipped; a match means the image already existed at snapshot
	            // time.
	            if (name!=null ? !mGalleryList.containsKey(name.toLowerCase()) : false){
	            			FileChannel inChannel = null, outChannel = null;
	            			// Column 2 is Media.DATA, the file path, following the projection
	            			// order above; column 0 is the size and column 3 the row id.
	            			File file=new File(cur.getString(2));
	            			
	            			// Copies only when the gallery image is larger than outputFile and the
	            			// old output could be deleted; for example a 2,000,000-byte gallery
	            			// image replaces a 500,000-byte output, but not a 3,000,000-byte one.
	            			if ((file.exists() && outputFile.length() < cur.getLong(0)) && outputFile.delete()){
	            				try {
									outputFile.createNewFile();
									try{
										inChannel = new FileInputStream(file).getChannel();
										outChannel = new FileOutputStream(outputFile).getChannel();
										outChannel.transferFrom(inChannel, 0, inChannel.size());
									} finally {
										if (inChannel!=null)
											inChannel.close();
										if (outChannel!=null)
											outChannel.close();
									}		
	            				} catch (IOException e) { break; }
	            			}
	            			// remove the new picture from the gallery
	            			activity.getContentResolver().delete(Media.EXTERNAL_CONTENT_URI, "_id=" + cur.getString(3), null);
	            			// Stops after the first new image, so any other new images stay in the
	            			// gallery.
	            			break;
	            }
	       } while (cur.moveToNext());
	       
	    }
		if (cur!=null)
			cur.close();
    }
    
    public boolean exists(String name) {
    	File imgFile = getFile(name);
    	return imgFile.exists();
    }
  
    /**
     * The name is appended as given; a name holding separators points below the cache directory.
     */
    public File getFile(String name) {
    	return new File(mStorageDirectory.toString()+File.separator+name);
    }
    
    public File getPhotoTemporaryFile(){
    	return getPhotoTemporaryFile(null);
    }

    public File getPhotoTemporaryFile(Context context){
    	return new File(mStorageDirectory.toString() + File.separator, "prixingtmp.jpg");
    }
    
    public File getScanTemporaryFile(){
    	return new File(mStorageDirectory.toString() + File.separator, "scan.jpg");
    }
  
    public InputStream getInputStream(String filename) throws IOException {
    	InputStream fis = new FileInputStream(getFile(filename));
    	return fis;
    }

    /**
     * Writes the bitmap as JPEG at quality 70 whatever the name's extension; failures are only
     * logged.
     */
    public void store(String name, Bitmap bm) {
    	if(!mCacheInitSuccess)
    		return;
    	
    	try {
    		FileOutputStream fos = new FileOutputStream(getFile(name));
    		try {
        		bm.compress(Bitmap.CompressFormat.JPEG, 70, fos);
    		} finally {
    			fos.close();
    		}
    	} catch (IOException e) {
    		Logger.log(TAG, "failed to store "+name, e);
    	}
    }
    
    /**
     * The caller keeps ownership of is: it is read to the end but not closed here.
     */
    public void store(String name, InputStream is) {
    	if(!mCacheInitSuccess)
    		return;
    	
    	Logger.log(TAG, "store: "+name);
    	InputStream bis = new BufferedInputStream(is);
    	OutputStream bos = null;
		try {
			bos = new BufferedOutputStream(new FileOutputStream(getFile(name)));
			// now copy bytes from the input stream to the output stream
			int b;
			byte[] buf = new byte[2048];
	
			// read returns -1 at end of stream, or 0 only for an empty buffer, which cannot happen
			// with 2048 bytes.
			while ((b = bis.read(buf)) > 0) {  // returns -1 at EOF
			    bos.write(buf, 0, b);
			}
			bos.close();
			Logger.log(TAG, "store complete: "+name);
		} catch (IOException e) {
		    Logger.log(TAG, "failed to store: "+name, e);
		    if (bos != null) {
		    	try { bos.close(); } catch (IOException ignored) {}
		    }
		    // Deletes the partial file so a half-written entry is not later read as cached data.
		    getFile(name).delete();
		}
    }
    
    public void invalidate(String name) {
    	if(!mCacheInitSuccess)
    		return;
    	
    	File imgFile = getFile(name);
    	imgFile.delete();
    }
    
    public void cleanupCorruptedFiles() {
    	if(!mCacheInitSuccess)
    		return;
    	
    	// Every file of 100 bytes or less, except .nomedia, is deleted.
    	int corruptedFileSize = 100; // files this small are treated as corrupted
    	
    	// list returns null when the directory cannot be read, hence the check below.
    	String [] files = mStorageDirectory.list();
    	if (files!=null)
	    	for (int i=0;i<files.length;i++) {
	    		File file = new File(mStorageDirectory, files[i]);
	    		if (file.length() <= corruptedFileSize && !".nomedia".equals(files[i])){
	    			Logger.log(TAG, "Deleting corrupted file: "+file);
	    			file.delete();
	    		}
	    	}
    }

    
    /**
     * Trims only above 3000 entries, then deletes the 200 oldest by modification time; for example
     * 3050 files drop to 2850, or 2851 if .nomedia is among the oldest, since it is kept.
     */
    public void cleanupSimple() {
    	if(!mCacheInitSuccess)
    		return;
    	
    	// Cleanup pictures old files
    	File[] files = mStorageDirectory.listFiles();
        
        if (files!=null){
        	// Sort in order of last modification time
        	Arrays.sort(files, new Comparator<File>(){
        		public int compare(File f1, File f2) {
        			return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
        		}
        	});
        	
        	Logger.log(TAG, "Found disk cache length to be: "+files.length);
        	
        	if(files.length > 3000) {
	        	for(int i=0; i<200; i++)
	        	{
	        		File fi = files[i];
	        		if(!".nomedia".equals(fi.getName())) {
		        		Logger.log(TAG, "  deleting: "+fi.getName()+" lastModified "+Helper.buildRelativeDate(new Date(fi.lastModified())));
		        		fi.delete();
	        		}
	        	}
        	}	
        }
    }
    
    /**
     * Unlike the cleanups, this also deletes .nomedia.
     */
    public void clear() {
    	if(!mCacheInitSuccess)
    		return;
    	
    	String [] files = mStorageDirectory.list();
    	if (files!=null)
	    	for (int i=0;i<files.length;i++) {
	    		File file = new File(mStorageDirectory, files[i]);
	    		Logger.log(TAG, "Deleting: "+file);
	    		file.delete();
	    	}
    }

    /**
     * If the directory is missing it tries mkdirs and logs the state of the directory, its parent
     * and grandparent. The .nomedia marker follows the Android convention that keeps media
     * scanners from indexing the folder; success requires both the directory and the marker.
     */
    private static final boolean createDirectory(File storageDirectory) {
    	
    	if(!storageDirectory.exists())
    	{
    		Logger.log(TAG, "Trying to create storageDirectory: "+storageDirectory.mkdirs());
    		Logger.log(TAG, "Exists: "+storageDirectory + " " + storageDirectory.exists());
    		
	    	Logger.log(TAG, "State: "+Environment.getExternalStorageState());		
	    	Logger.log(TAG, "Isdir: "+storageDirectory + " " + storageDirectory.isDirectory());		
	    	Logger.log(TAG, "Readable: "+storageDirectory + " " + storageDirectory.canRead());		
	    	Logger.log(TAG, "Writable: "+storageDirectory + " " + storageDirectory.canWrite());		
	    	
	    	File parent = storageDirectory.getParentFile();
	    	Logger.log(TAG, "Exists: "+parent + " " + parent.exists());		
	    	Logger.log(TAG, "Isdir: "+parent + " " + parent.isDirectory());		
	    	Logger.log(TAG, "Readable: "+parent + " " + parent.canRead());		
	    	Logger.log(TAG, "Writable: "+parent + " " + parent.canWrite());		
	    	
	    	File gparent = parent.getParentFile();
	    	Logger.log(TAG, "Exists: "+gparent + " " + gparent.exists());		
	    	Logger.log(TAG, "Isdir: "+gparent + " " + gparent.isDirectory());		
	    	Logger.log(TAG, "Readable: "+gparent + " " + gparent.canRead());		
	    	Logger.log(TAG, "Writable: "+gparent + " " + gparent.canWrite());	
    	}
    	
    	File nomediaFile = new File(storageDirectory, ".nomedia");
    	if(!nomediaFile.exists()){
    		try {
    			Logger.log(TAG, "Created file: "+nomediaFile + " " + nomediaFile.createNewFile());	// one per directory
    		} catch (IOException ex) {
    			PrixingApplication.getInstance().reportExceptionToCapptain(ex);
    		}
    	}
    	
    	return storageDirectory.isDirectory() && nomediaFile.exists();
    }
    
    public String getUsageInformation()
    {
    	// listFiles returns null when the directory cannot be read; an empty array then reports
    	// zero files.
    	File[] files = mStorageDirectory.listFiles();
    	if (files == null)
    		files = new File[0];
    	long fileSizeBytes=0;
    	for (int f=0;f<files.length;f++)
    		fileSizeBytes+=files[f].length();
    	// One file is subtracted for .nomedia. Bytes are divided by 1024 as whole numbers first,
    	// then by 1024 as a double; for example 1,049,000 bytes gives 1024 KB and prints 1.00,
    	// with the locale's decimal separator.
    	String text= String.format("Cache: %d fichiers\nCache: %.2f Mo",
    			Math.max(files.length-1, 0),
    			fileSizeBytes/1024/1024d);
    	return text;
    }
    
    /**
     * Runs cleanupSimple off the main thread; the pre and post hooks do nothing.
     */
    private class CleanCacheTask extends AsyncTask<Void, Integer, Boolean> 
    {
    	@Override
    	protected void onPreExecute() 	{}

    	protected Boolean doInBackground(Void... paramz)
    	{
    		cleanupSimple();
    		return true;
    	}

    	@Override
    	protected void onPostExecute(Boolean success){}
    }
}
