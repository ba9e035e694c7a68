/*
 * Deletes directory trees. deleteDirectory clears a directory through clearDirectory and then
 * removes the directory itself if asked to. clearDirectory deletes files and, for each
 * subdirectory, recurses and then calls deleteDirectory, so the two methods call each other down
 * the tree.
 */
package cn.net.obrobex.qinzhoumobileoffice.c;

import android.util.Log;

import java.io.File;

public class FileUtils {
    private static final String TAG = "FileUtils";

    /**
     * 删除目录（文件夹）以及目录下的文件
     * @param filePath  要删除的目录的文件路径
     * @param deleteSelf 是否删除该文件
     */
    public static void deleteDirectory(String filePath, boolean deleteSelf) {
        File file = new File(filePath);
        // A missing path is only logged; nothing is thrown.
        if (!file.exists()) {
            Log.e(TAG,"要删除的文件夹不存在："+filePath);
        }else {
            try {
                clearDirectory(filePath);
                if (deleteSelf){
                    file.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 递归清除目录(文件夹)下的文件和子目录，目录本身为空时会被删除
     * @param filePath 要删除的目录的文件路径
     * @return  删除了子目录返回true，否则返回false
     */
    public static boolean clearDirectory(String filePath) {
        boolean flag = false;
        File file = new File(filePath);
        if (!file.exists()) {
            return false;
        }

        // A path to a plain file returns false and is not deleted.
        if (!file.isDirectory()) {
            return false;
        }
        String[] tempList = file.list();
        if (tempList.length == 0) {
            file.delete();
        }
        File temp = null;
        // 循环删除文件夹或者文件
        for (int i = 0; i < tempList.length; i++) {
            if (filePath.endsWith(File.separator)) {
                temp = new File(filePath + tempList[i]);
            } else {
                temp = new File(filePath + File.separator + tempList[i]);
            }
            if (temp.isFile()) {
                temp.delete();
            }
            // Each subdirectory is cleared here and again inside deleteDirectory, which then
            // removes the emptied folder.
            if (temp.isDirectory()) {
                // 递归删除文件夹
                clearDirectory(filePath + "/" + tempList[i]);
                // 删除文件夹
                deleteDirectory(filePath + "/" + tempList[i],true);
                flag = true;
            }
        }
        return flag;
    }
}
