/*
 * Stores the last detected app update as one JSON object in a fixed file under the files directory
 * from GlobalConfigure. writeUpdateFile overwrites the file with all five UpdateInfo fields, and
 * readUpdateFile parses them back. ignoreUpdate reads the file, sets the ignore flag and writes it
 * again. After removeUpdateFile, readUpdateFile returns null and ignoreUpdate returns false.
 */
package com.alrotro.common_utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;
import org.json.JSONTokener;

public class UpdateFileUtils {
    public static final int UPDATE_FORCE = 1;
    // 该文件放在应用的files目录下，记录检测到的更新信息


    private static final String FILENAME = "UpdateAPK.json";
    /**
     * These key names are both written and read; changing one makes existing files fail to parse,
     * so readUpdateFile returns null for them.
     */
    private static final String JSON_ISIGNORE = "isIgnore";
    private static final String JSON_FORCEUPGRADE = "forceUpgrade";
    private static final String JSON_PKGURL = "pkgurl";
    private static final String JSON_VERSION = "version";
    private static final String JSON_INFO = "info";
    /**
     * Plain holder for the five values stored in the file.
     */
    public static class UpdateInfo {
        public boolean isIgnore;
        public int force;
        public String  pkgUrl;
        public String  version;
        public String  info;
    };
    public static void removeUpdateFile() {
        String filePath = GlobalConfigure.getInstance().getFilesDir() + "/" + FILENAME;
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
    }

    public static boolean writeUpdateFile(UpdateInfo ui ) {
        return writeUpdateFileImpl(ui);
    }

    /**
     * FileOutputStream replaces any existing file. org.json drops a key whose value is null, so
     * writing a null string field makes the next read fail and return null. Any exception returns
     * false, and the stream is closed in the finally block.
     */
    private static boolean writeUpdateFileImpl(UpdateInfo ui ) {
        FileOutputStream out = null;
        boolean result = true;
        try {
            out = new FileOutputStream(new File(GlobalConfigure.getInstance().getFilesDir() + "/" + FILENAME));

            JSONObject root = new JSONObject();
            root.put(JSON_ISIGNORE, ui.isIgnore);
            root.put(JSON_FORCEUPGRADE, ui.force);
            root.put(JSON_PKGURL, ui.pkgUrl);
            root.put(JSON_VERSION, ui.version);
            root.put(JSON_INFO, ui.info);
            out.write(root.toString().getBytes());

        } catch (Exception ie) {
            result = false;
        }
        finally {
            if (out != null) {
                try {
                    out.close();
                }
                catch(Exception e) {

                }
            }
        }
        return result;
    }

    /**
     * Returns null for a missing file and for any read or parse problem, including a missing key
     * or a top-level value that is not an object, because the cast failure is caught too.
     */
    public static UpdateInfo readUpdateFile() {
        UpdateInfo ui = new UpdateInfo();

        FileInputStream in = null;
        File f = new File(GlobalConfigure.getInstance().getFilesDir() + "/" + FILENAME );
        if(!f.exists()) {
            return null;
        }
        else {
            try {

                StringBuffer resString = new StringBuffer("");
                in = new FileInputStream(f);
                BufferedReader bin = new BufferedReader(new InputStreamReader(in));
                // 读取行
                String line;
                // A newline is appended after each line; the tokener treats it as whitespace, so
                // line breaks in the file do not matter.
                while ((line = bin.readLine()) != null) {
                    resString.append(line + "\n");
                }

                JSONTokener jsonParse = new JSONTokener(resString.toString());
                JSONObject root = (JSONObject)jsonParse.nextValue();

                ui = new UpdateInfo();
                ui.isIgnore = root.getBoolean(JSON_ISIGNORE);
                ui.force = root.getInt(JSON_FORCEUPGRADE);
                ui.pkgUrl = root.getString(JSON_PKGURL);
                ui.version = root.getString(JSON_VERSION);
                ui.info = root.getString(JSON_INFO);

            }
            catch (Exception oe) {
                ui = null;
            }
            finally {
                if (in != null) {
                    try {
                        in.close();
                    }
                    catch(Exception e) {

                    }
                }
            }
        }
        return ui;
    }

    /**
     * Rewrites the stored values unchanged except for isIgnore, which becomes true; returns false
     * when there is no readable file.
     */
    public static boolean ignoreUpdate() {
        UpdateInfo ui = readUpdateFile();
        if (ui == null) {
            return false;
        }
        else {
            ui.isIgnore = true;
            return writeUpdateFileImpl(ui);
        }
    }
}
