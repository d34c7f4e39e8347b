/*
 * Detects a database file that SQLite refuses to open and removes it together with its side files.
 * checkDatabase opens the file through DBManager and, on an error-26 failure, passes the File from
 * Context.getDatabasePath to deleteDatabase.
 */
package image;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.alibaba.bee.DBManager;
import com.alibaba.wukong.im.trace.TraceUtil;

import java.io.File;
import java.io.FileFilter;

public class DatabaseRepair {

    public static void checkDatabase(Context context, String dbPath) {

        // getPath is called only to force an open, and its return value is unused. Any
        // SQLiteException whose message lacks "error code 26" is swallowed without action.
        try {
            DBManager.getInstance().getPath(dbPath);
        } catch (SQLiteException sqlEx) {
            String errorMessage = sqlEx.getMessage();
            if (errorMessage != null) {
                if (errorMessage.contains("error code 26")) {
                    Log.e("IMDatabase", "file is encrypted or is not a database");
                    TraceUtil.logError("[TAG] Chk DB", "[DB] err 26");
                    File file = context.getDatabasePath(dbPath);
                    deleteDatabase(file);
                    return;
                }
            }
        }
    }

    private static boolean deleteDatabase(File file) {

        if (file == null) {
            return false;
        }

        boolean deleted = false;

        // The |= chain attempts every deletion whatever the earlier ones returned, so the result
        // is true when at least one file was removed.
        deleted |= file.delete();
        deleted |= new File(file.getPath() + "-journal").delete();
        deleted |= new File(file.getPath() + "-shm").delete();
        deleted |= new File(file.getPath() + "-wal").delete();
        deleted |= new File(file.getPath() + "-encrypt").delete();

        File dir = file.getParentFile();
        if (dir != null) {

            // Matches names that start with the database name plus "-mj" in the same directory,
            // e.g. "chat.db-mj1A2B" for a database named "chat.db".
            final String prefix = file.getName() + "-mj";
            FileFilter filter = new FileFilter() {
                @Override
                public boolean accept(File candidate) {
                    return candidate.getName().startsWith(prefix);
                }
            };

            File[] masterJournals = dir.listFiles(filter);
            for (File masterJournal : masterJournals) {
                deleted |= masterJournal.delete();
            }
        }

        return deleted;
    }
}
