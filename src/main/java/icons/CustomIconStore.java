/*
 * Stores downloaded vehicle icons. getAll reads the stored rows through DAO. save fetches each
 * icon's image into custom_icons under the app's files directory, names the file by truck type,
 * then replaces that type's row.
 */
package icons;

import android.content.Context;
import android.util.Log;

import com.brisazo.monarch.sugarModel.CustomIcon;
import com.brisazo.monarch.sugarModel.DAO;
import com.orm.SugarRecord;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The custom vehicle icons in the local DB, one row per truck type, each with its image fetched
 * into a file (imagePath) that IconCache reads. Runs network work, so call it off the main thread.
 */
public class CustomIconStore {

    private static final String TAG = CustomIconStore.class.getName();

    public static List<CustomIcon> getAll() {
        return DAO.getIcons();
    }

    /**
     * Each icon replaces the stored one of its truck type; the first icon of a type in the list
     * wins. An icon whose image cannot be fetched is not stored, and its old row stays.
     */
    public static void save(List<CustomIcon> icons, Context context) {
        File dir = new File(context.getFilesDir(), "custom_icons");
        dir.mkdirs();
        Set<Integer> savedTypes = new HashSet<>();
        for (CustomIcon icon : icons) {
            // The type is marked before the fetch, so with two icons of type 3 where the first
            // fails, the second is skipped too and the old row stays.
            if (!savedTypes.add(icon.getTruckTypeId())) {
                continue;
            }
            File file = new File(dir, icon.getTruckTypeId() + ".png");
            // The image is written to a .part file first and moved over the .png only when
            // complete, so a broken download leaves the old image.
            File part = new File(dir, icon.getTruckTypeId() + ".part");
            try (InputStream in = new URL(icon.getDownload()).openStream()) {
                Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
                Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                Log.e(TAG, "icon image not fetched: " + icon.getDownload(), e);
                continue;
            }
            icon.setImagePath(file.getAbsolutePath());
            // The old row of this type is deleted just before the new one is saved.
            SugarRecord.deleteAll(CustomIcon.class, "truck_type_id = ?", "" + icon.getTruckTypeId());
            icon.save();
        }
    }
}
