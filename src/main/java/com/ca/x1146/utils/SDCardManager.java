package com.ca.x1146.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.ca.x1146.database.AbstractDatabaseLoader;
import com.ca.x1146.database.DatabaseOperation;
import com.ca.x1146.database.ResponseReceiver;
import com.ca.x1146.models.Screenshot;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class SDCardManager {

    /**
     * Resolved once, when the class loads.
     */
    public static String DIR_PATH = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DCIM).getAbsolutePath();

    private static String EXT = ".png";

    public static String ERROR_DATABASE = "database";

    public static String ERROR_SDCARD_MOUNTED = "sdcard_mounted";

    public static String ERROR_SDCARD_SPACE = "sdcard_space";

    public static String RESULT_OK = "ok";

    private static final String TAG = SDCardManager.class.getSimpleName();

    private static final boolean DEBUG = false;

    public static final long SIZE_KB = 1024;

    public static final long SIZE_MB = 1024 * SIZE_KB;

    public static final long SIZE_GB = 1024 * SIZE_MB;

    public static final long MIN_SDCARD_SPACE_IMAGE = 5L;

    public static final long MIN_SDCARD_SPACE_DATABASE = 2L;

    public static final long MIN_SDCARD_SPACE_SCREENSHOT = 25L;


    /**
     * Genere le chemin absolu de l'image d'un screenshot a partir de son nom
     */
    public static String generateImagepath(Screenshot screenshot) {
        // Gives DIR_PATH/<screenshotName>.png. A null name yields "null.png".
        return DIR_PATH + "/" + screenshot.getScreenshotName() + EXT;
    }

    /**
     * Returns the saved file path on success, otherwise ERROR_SDCARD_MOUNTED, ERROR_SDCARD_SPACE
     * or ERROR_DATABASE. Callers distinguish them by comparing against these codes. Synchronized
     * so concurrent captures do not interleave.
     */
    public static synchronized String snapShot(Context mContext, Screenshot screenshot, Bitmap bitmap) {
        String res = checkAvailableSpaceScreenshot();
        if (res.equalsIgnoreCase(ERROR_SDCARD_MOUNTED))
            return ERROR_SDCARD_MOUNTED;
        if (res.equalsIgnoreCase(ERROR_SDCARD_SPACE))
            return ERROR_SDCARD_SPACE;

        Log.e("getBluetoothName", screenshot.getBluetoothName());
        File output = new File(SDCardManager.generateImagepath(screenshot));
        FileOutputStream out = null;

        try {
            Log.e("path file", output.getPath());
            // Returns false if the file already exists. The stream below then overwrites it.
            output.createNewFile();
            out = new FileOutputStream(output);
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
           Log.e("path file", output.getPath());
            out.flush();
            out.close();
            String path = output.getPath();
            // The path is set before the insert so the stored record includes it.
            screenshot.setImagepath(path);
            insertScreenShot(mContext, screenshot);
            return path;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (out != null) out.close();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            return SDCardManager.ERROR_DATABASE;
        }
    }

    /**
     * Indique si le SDCard est accessible ou pas
     *
     * @param writable indique si le SDCard doit etre accessible en ecriture en plus d'etre accessible en lecture
     * @return true si le SDCard a les bons droits d'acces, false dans le cas contraire
     */
    public static boolean isSDCardMounted(boolean writable) {
        final String sdCardState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdCardState)) {
            // SDCard accessible en lecture / ecriture
            if (writable)
                return checkFsWritable();
            else
                return true;
        } else if (!writable && Environment.MEDIA_MOUNTED_READ_ONLY.equals(sdCardState))
            // SDCard accessible en lecture seule et ce que l'on souhaite juste etait de le lire
            return true;

        return false;
    }

    // Retourne true si l'acces en ecriture se passe bien
    private static boolean checkFsWritable() {
        // On verifie que le repertoire DCIM du SDCard existe (ou on le cree) et qu'il est accessible en ecriture
        String directoryName = Environment.getExternalStorageDirectory()
                .toString()
                + "/DCIM";

        File directory = new File(directoryName);
        if (!directory.isDirectory()) {
            if (!directory.mkdirs())
                return false;
        }
        return directory.canWrite();
    }

    /**
     * The minimum is compared in kilobytes. If the free space can't be read, bytes are -1 and -1 /
     * 1024 is 0, so the result is ERROR_SDCARD_SPACE.
     */
    public static String checkAvailableSpaceScreenshot() {
        // On verifie que le SDCard est bien monte et qu'il reste assez de place
        if (SDCardManager.isSDCardMounted(true)) {
            if (SDCardManager.getExternalAvailableSpaceInKB() < SDCardManager.MIN_SDCARD_SPACE_SCREENSHOT)
                return ERROR_SDCARD_SPACE;

        } else
            return ERROR_SDCARD_MOUNTED;

        return RESULT_OK;
    }



    /**
     * Returns the result of delete() only. The media scan is started either way and runs
     * asynchronously, so the media index drops the removed file.
     */
    public static boolean deleteFile(Context context, String path) {
        if (!SDCardManager.isSDCardMounted(true))
            return false;

        File file = new File(path);

        boolean result = file.delete();
        // Advertise
        MediaScannerConnection.scanFile(context, new String[]{path}, null, new MediaScannerConnection.OnScanCompletedListener() {

            public void onScanCompleted(String path, Uri uri) {
                Log.i("ExternalStorage", "Scanned " + path + ":");
                Log.i("ExternalStorage", "-> uri=" + uri);
            }
        });

        return result;
    }

    /**
     * Indique si un fichier est present sur le SDCard Si la carte SD n'est pas accessible en lecture, renvoie directement false
     */
    public static boolean fileExists(String file) {
        if (isSDCardMounted(false)) {
            File f = new File(file
                    );
            return f.exists();
        } else return false;
    }

    /**
     * Supprime les images dont les chemins sont passes en parametre
     */
    public static void deleteImages(Context context, List<String> mImageIds) {
        // The entries are file paths. Per-file failures are ignored.
        for (String imageId : mImageIds)
            SDCardManager.deleteFile(context, imageId);
    }

    /**
     * Calcule la place disponible sur la memoire externe (SDCARD)
     *
     * @return si operation ok => nombre d'octets disponibles, sinon renvoie -1
     */
    public static long getExternalAvailableSpaceInBytes() {
        long availableSpace = -1L;
        try {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
                    .getPath());
            // Both factors are widened to long before multiplying. For example, 1,000,000 blocks ×
            // 4096 bytes = 4,096,000,000 bytes, which would overflow an int.
            availableSpace = (long) stat.getAvailableBlocks()
                    * (long) stat.getBlockSize();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return availableSpace;
    }

    /**
     * Retourne la place disponible sur le SDCard en Ko
     *
     * @return place disponible sur le SDCard en Ko
     */
    public static long getExternalAvailableSpaceInKB() {
        return getExternalAvailableSpaceInBytes() / SIZE_KB;
    }

    /**
     * Retourne la place disponible sur le SDCard en Mo
     *
     * @return place disponible sur le SDCard en Mo
     */
    public static long getExternalAvailableSpaceInMB() {
        return getExternalAvailableSpaceInBytes() / SIZE_MB;

    }

    /**
     * Insere un screenshot dans la base de donnees
     *
     * @return valeur de la reponse au moment du retour
     */
    public static String insertScreenShot(Context mContext, Screenshot screenshot) {

        // Held in an array because the anonymous callback can only write to an effectively final
        // variable. " " remains if the callback has not run by the time of return.
        final String[] response = {" "};

        AbstractDatabaseLoader mLoader = new AbstractDatabaseLoader(mContext, new ResponseReceiver() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResponseReceived(List mData) {

                if (mData != null && !mData.isEmpty()) {
                    Log.e(TAG, "SUCCESS : " + screenshot);
                    response[0] = RESULT_OK;
                } else {
                    Log.e(TAG, "failed");
                    response[0] = ERROR_DATABASE;
                }

            }
        });
        mLoader.doExecute(new DatabaseOperation(AbstractDatabaseLoader.BDD_INSERT_SCREENSHOT, screenshot));

        return response[0];
    }
}
