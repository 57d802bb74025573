/*
 * Shows the filled names of a FileEntries as list rows, with an icon chosen from each entry's
 * folder, packed and loaded flags. The base ArrayAdapter makes or reuses each row and sets its
 * text, then getView adds the icon.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Arrays;

/**
 * The rows of a file browser: each entry's name with an icon on its left, a folder icon for
 * folders and for files one of four by whether the file is packed and whether it is loaded.
 */
public class FileListAdapter extends ArrayAdapter<String> {
    public final int textId;
    public final FileEntries entries;
    public final Drawable fileIcon;
    public final Drawable fileLoadedIcon;
    public final Drawable filePackedIcon;
    public final Drawable filePackedLoadedIcon;
    public final Drawable folderIcon;

    public FileListAdapter(Context context, int layoutId, int textId, FileEntries entries, Drawable fileIcon,
            Drawable fileLoadedIcon, Drawable filePackedIcon, Drawable filePackedLoadedIcon, Drawable folderIcon) {
        // Only the first count names become rows, so unused capacity slots never show, and each
        // position matches the same index in the flag arrays.
        super(context, layoutId, textId, Arrays.asList(entries.names).subList(0, entries.count));
        this.textId = textId;
        this.entries = entries;
        this.fileIcon = fileIcon;
        this.fileLoadedIcon = fileLoadedIcon;
        this.filePackedIcon = filePackedIcon;
        this.filePackedLoadedIcon = filePackedLoadedIcon;
        this.folderIcon = folderIcon;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter inflates or reuses the row and puts the name into the text view.
        View row = super.getView(position, convertView, parent);
        TextView text = (TextView) row.findViewById(textId);
        Drawable icon;
        // Folder is checked first, so a folder gets the folder icon whatever its other flags; a
        // file that is both packed and loaded gets filePackedLoadedIcon.
        if (entries.folderFlags[position]) {
            icon = folderIcon;
        } else if (entries.packedFlags[position]) {
            icon = entries.loadedFlags[position] ? filePackedLoadedIcon : filePackedIcon;
        } else {
            icon = entries.loadedFlags[position] ? fileLoadedIcon : fileIcon;
        }
        // The icon is set on every call, so a reused row never keeps an earlier entry's icon; the
        // null arguments clear the top, right and bottom drawables.
        text.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        return row;
    }
}
