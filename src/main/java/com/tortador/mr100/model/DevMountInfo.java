/*
 * Finds writable mounted storage once per process and keeps one internal and one external path in
 * static fields. The first getInstance call runs init. init lists volumes through reflection on
 * StorageManager, sorts them into internal and removable, and probes each with a test file. The
 * static size and availability helpers read only those static paths, so before an instance exists
 * they report -1 bytes or false. getMemoryAvailable combines them to pick a storage path,
 * preferring external.
 */
package com.tortador.mr100.model;

import android.content.Context;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class DevMountInfo {
    private static final String TAG = DevMountInfo.class.getSimpleName();
    /**
     * Returned by the size getters for an empty path; toMiB turns it into 0.00, because
     * -1/1024/1024 is 0 in long division, so it never meets the 1 or 150 MiB thresholds.
     */
    private static final int ERROR = -1;
    // single instance
    private static DevMountInfo INSTANCE;
    private Context context;
    /**
     * Static, so shared by all callers and read by the static helpers; null until init sets it,
     * and null again if its probe fails.
     */
    private static String internalPath;// 内部路径名
    private static String externalPath;// 外部路径名
    private   StorageList list;
    /**
     * Replaced in init by the list from listAvailableStorage.
     */
    private ArrayList<StorageInfo> storageInfoList=new ArrayList<StorageInfo>();

    /**
     * The whole scan, including writing a test file on each candidate volume, runs here on the
     * caller's thread.
     */
    private DevMountInfo(final Context context) {
        init(context);
    }

    /**
     * get instance
     */
    public static DevMountInfo getInstance(Context context) {
        // The class lock makes the scan run once even under concurrent callers; only the first
        // call's context is used, and later contexts are ignored.
        synchronized (DevMountInfo.class) {
            if (null == INSTANCE) {
                INSTANCE = new DevMountInfo(context);
            }
            return INSTANCE;
        }
    }

    /**
     * Returns an ArrayList of StorageInfo, which init relies on for its cast; the local list
     * shadows the field.
     */
    public   List listAvailableStorage(Context context) {
        ArrayList<StorageInfo> storageInfoList = new ArrayList<StorageInfo>();
        try {
            StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            // Resolved by name at run time; if the method is absent, the catch below leaves an
            // empty list.
            Method getVolumeList = StorageManager.class.getMethod("getVolumeList");
            getVolumeList.setAccessible(true);
            Object[] volumes = (Object[]) getVolumeList.invoke(storageManager);
            if (null != volumes) {
                for (int i = 0; i < volumes.length; i++) {
                    Object volume = volumes[i];
                    Method getPath = volume.getClass().getMethod("getPath");
                    String path = (String) getPath.invoke(volume);
                    StorageInfo info = new StorageInfo(path);
                    Log.e(TAG,"info.path = "+info.path);
                    File f = new File(info.path);
                    // Volumes that are missing, not directories or not writable are dropped before
                    // their state is read.
                    if (!f.exists() || !f.isDirectory() || !f.canWrite()) {
                        continue;
                    }
                    Method isRemovable = volume.getClass().getMethod("isRemovable");
                    // The state lookup has its own try, so a failure here leaves state null;
                    // isMounted is then false, and only this volume is skipped.
                    try{
                        Method getVolumeState = StorageManager.class.getMethod("getVolumeState", String.class);
                        info.state = (String) getVolumeState.invoke(storageManager,info.path);
                        Log.e(TAG,"info.path11 = "+info.path);
                        Log.e(TAG,"info.state = "+info.state);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    // Only mounted volumes are kept, and isRemovable is invoked only for them.
                    if (info.isMounted()) {
                        info.isRemoveable = ((Boolean) isRemovable.invoke(volume)).booleanValue();
                        Log.e(TAG,"info.path222 = "+info.path);
                        Log.e(TAG,"info.state = "+info.state);
                        Log.e(TAG,"info.isRemoveable = "+info.isRemoveable);
                        storageInfoList.add(info);
                    }
                }
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        storageInfoList.trimToSize();
        return storageInfoList;
    }


     /**
      * Always returns true. Paths that don't match keep their earlier value: a removable volume at
      * /storage/usbotg has no "sd", so externalPath stays as it was, null if nothing matched
      * before.
      */
     public boolean init(Context context){

         storageInfoList = (ArrayList<StorageInfo>)listAvailableStorage(context);
         // Later entries overwrite earlier ones, so when several volumes match, the last one
         // listed wins. A removable volume is used only when its path contains "sd". A volume that
         // fails writablePath sets the path to null.
         for (int i=0;i<storageInfoList.size();i++){
             Log.e(TAG,"init"+storageInfoList.get(i).isRemoveable);
             if (storageInfoList.get(i).isRemoveable){
                 String externalPath=storageInfoList.get(i).path;
                 if (externalPath.contains("sd")) {
                     this.externalPath = writablePath(externalPath);
                 }
             }else{
                 this.internalPath = writablePath(storageInfoList.get(i).path);
             }
         }
         Log.e(TAG,"internalPath = " + this.internalPath);
         Log.e(TAG,"externalPath = " + this.externalPath);
         return true;
     }

     /**
      * Probes a directory by creating and removing isFVPWrite_test.text inside it, so /mnt/sdcard
      * is tested with /mnt/sdcard/isFVPWrite_test.text. The path is returned unless createNewFile
      * throws, and a null path gives null. If the test file already exists, no probe is made and
      * the path is returned.
      */
     public String writablePath(String path){
         Log.e(TAG,"isWrite");
         String p=null;
         if(path!=null) {
             String testFileName =path+File.separator+"isFVPWrite"+"_"+"test.text";
             File file = new File(testFileName);
             p=path;
             if(!file.exists()){
                 try {
                     file.createNewFile();
                 } catch (Exception e) {
                     Log.e(TAG,"createNewFile e:"+e.toString());
                     p=null;
                 }finally{
                     // Removes the probe even when creation threw, so the test file is not left
                     // behind; a file that existed beforehand is not touched.
                     if (file.exists()){
                         file.delete();
                     }
                 }
             }
             return p;
         }
             return p;
     }


    public String getInternalPath(){
        return internalPath;
    }

    public String getExternalPath(){
        return externalPath;
    }

    /**
     * With 120 MiB free on external and 2 GiB on internal, a non-camera call fails the 150 MiB
     * external check and gets the internal path, while a camera call gets the external path. It
     * returns null when neither passes.
     */
    public String getMemoryAvailable(boolean isfromCamera){
        String path;
        if(externalAvailable(isfromCamera)){
            path = externalPath;
        }else if(internalAvailable(isfromCamera)){
            path = internalPath;
        }else{
            path = null;
        }
        return path;
    }

    /**
     * Camera use needs 1 MiB and any other use 150 MiB. Sizes are whole MiB after toMiB, so 149.9
     * MiB counts as 149 and fails the 150 check.
     */
    static public boolean externalAvailable(boolean isfromCamera){
        if (!TextUtils.isEmpty(externalPath)) {
            if(isfromCamera) {
                if (toMiB(getAvailableExternalMemorySize()) >= 1) {
                    return true;
                }else{
                    return false;
                }
            }else{
                if (toMiB(getAvailableExternalMemorySize()) >= 150) {
                    return true;
                }else{
                    return false;
                }
            }
        }
        return  false;
    }

    /**
     * Checks only that a path was found, not free space.
     */
    static public boolean externalAvailable(){
        if (!TextUtils.isEmpty(externalPath)) {
            return true;
        }else {
            return false;
        }
    }
    static public boolean internalAvailable(){
        if (!TextUtils.isEmpty(internalPath)) {
            return true;
        }else {
            return false;
        }
    }

    static public boolean internalAvailable(boolean isfromCamera){
        if (!TextUtils.isEmpty(internalPath)) {
            if(isfromCamera){
                if (toMiB(getAvailableInternalMemorySize()) >= 1) {
                    return true;
                }else{
                    return false;
                }
            }else {
                if (toMiB(getAvailableInternalMemorySize()) >= 150) {
                    return true;
                }else{
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * The long division drops the fraction before BigDecimal, so setScale(2) only adds zero
     * decimals: 157,286,400 bytes gives 150.00 and 1,048,575 bytes gives 0.00.
     */
    private static float toMiB(long value) {
        Log.d(TAG,"bigDecimal:"+value+" setScale:"+new BigDecimal(value / 1024 / 1024).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue());
        return new BigDecimal(value / 1024 / 1024).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
    }


    /**
     * get available size of internal storage
     */
    public static long getAvailableInternalMemorySize() {
        if (!TextUtils.isEmpty(internalPath)) {
            StatFs stat = new StatFs(internalPath);
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            // Both operands are long, so 1,000,000 blocks of 4096 bytes give 4,096,000,000 without
            // overflow.
            return availableBlocks * blockSize;
        }
        return ERROR;
    }

    /**
     * get total size of internal storage
     */
    public static long getTotalInternalMemorySize() {
        // Same as the available-size method, but counts all blocks instead of free ones.
        if (!TextUtils.isEmpty(internalPath)) {
            StatFs stat = new StatFs(internalPath);
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            return totalBlocks * blockSize;
        }
        return ERROR;
    }

    /**
     * get available size of SDCard
     */
    public static long getAvailableExternalMemorySize() {
        if (!TextUtils.isEmpty(externalPath)) {
            StatFs stat = new StatFs(externalPath);
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            return availableBlocks * blockSize;
        }
        return ERROR;
    }

    /**
     * Returns a fixed folder name, not joined to either storage path.
     */
    public String getDirFile(){
        return "C-me";
    }

    /**
     * get total size of SDCard
     */
    public static long getTotalExternalMemorySize() {
        if (!TextUtils.isEmpty(externalPath)) {
            StatFs stat = new StatFs(externalPath);
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            return totalBlocks * blockSize;
        }
        return ERROR;
    }

    /**
     * Non-static inner class, so it needs an enclosing DevMountInfo; it wraps the getVolumePaths
     * lookup.
     */
    public class StorageList {
        private Context mContext;
        private StorageManager mStorageManager;
        private Method mMethodGetPaths;

        public StorageList(Context context)
        {
            mContext = context;
            if (mContext != null) {
                mStorageManager = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
                try {
                    // On a lookup failure or a null context, mMethodGetPaths stays null.
                    mMethodGetPaths = mStorageManager.getClass().getMethod("getVolumePaths");
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Returns null when the invocation raises one of the three caught exceptions.
         */
        public String[] getVolumePaths()
        {
            String[] paths = null;
            try{
                paths = (String[])mMethodGetPaths.invoke(mStorageManager);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            return paths;
        }
    }

    /**
     * Filled by listAvailableStorage: path at construction, then state and isRemoveable.
     */
    public  class StorageInfo {
        public String path;
        public String state;
        public boolean isRemoveable;
        public StorageInfo(String path) {
            super();
            this.path = path;
        }

        /**
         * Comparing from the literal makes a null state return false.
         */
        public boolean isMounted() {
            return "mounted".equals(state);
        }
    }


}
