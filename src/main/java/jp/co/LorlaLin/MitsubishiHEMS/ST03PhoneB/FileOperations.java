/*
 * Writes text to, and measures, files named by a path appended to the external storage root. write
 * opens the file in append or overwrite mode and reports success as a Boolean. fileSize returns 0
 * for a missing file.
 */
package jp.co.LorlaLin.MitsubishiHEMS.ST03PhoneB;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class FileOperations {

   /**
    * 書き込み関数
    * @param context - コンテキスト情報
    * @param relativePath - 書き込むファイルパス
    * @param data - データ
    * @param append - 追記方法
    * @return 書き込み成否
    */
    public Boolean write(Context context, String relativePath, String data, boolean append) {

        Boolean result = false;

        try {
            // ファイルパス
            File file = new File(Environment.getExternalStorageDirectory() + relativePath);
            // Makes sure the app-specific external files directory exists; a failed mkdirs is only
            // logged, and the write still goes ahead.
            File path = context.getExternalFilesDir("");
            if (!path.exists()) {
                // Make it, if it doesn't exist
                boolean success = path.mkdirs();
                if (!success) {
                    Log.e("Log :: ", "Problem creating folder");
                }else {
                    Log.e("Log :: ", "Create folder success");
                }
            }

            // 書き込み
            try (FileOutputStream outputStream = new FileOutputStream(file, append);
                 OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream)) {
                outputStreamWriter.write(data);
                outputStreamWriter.flush();
            }
            Log.d("Suceess"," Write Log sucess");
            // Reached only when the write and flush did not throw; any IOException leaves the
            // result false.
            result = true;
        } catch (IOException e) {
            result = false;
            e.printStackTrace();
        }
        return result;
   }

    /**
     * ファイルサイズ取得関数
     * @param path - 対象ファイルパス
     * @return fileSize - ファイルサイズ（存在しない場合は0）
     */
    public Long fileSize(String path) {
        // Same path rule as write: the argument is appended to the storage root.
        File file = new File(Environment.getExternalStorageDirectory() + path);
        long fileSize = 0;
        if (file.exists()) {
            fileSize = file.length();
        }
        return fileSize;
    }
}
