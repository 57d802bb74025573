/*
 * Runs an Android file-picker dialog in one of five modes: open, preload, save, delete or share.
 * It browses real storage folders or virtual "label" folders that stand for factory content. The
 * chained setters return this and record the folder type, callbacks and texts. show then inflates
 * the layout, wires the recents spinner, the list clicks and the buttons, creates the AlertDialog
 * and calls refreshList last. refreshList gets its rows from listEntries, which lists
 * currentFolder on disk with an optional ".." row, or hands a virtual label to one of the
 * load*Entries helpers. Recent folders for each folder type sit in static maps that every instance
 * shares, and they are stored in preferences as "index:path" strings so an unordered set can be
 * put back in order. selectNeighbor reuses listEntries to pick the previous or next file without
 * showing anything.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalvilix.gstompercommon.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Set;

public final class FileBrowserDialog
{
  /**
   * The mode picks the layouts in the constructor, decides which mode-specific setters are
   * accepted, and sets what a list click and the OK button do.
   */
  private static final int OPEN_MODE = 0;
  private static final int PRELOAD_MODE = 1;
  private static final int SAVE_MODE = 2;
  private static final int DELETE_MODE = 3;
  private static final int SHARE_MODE = 4;
  
  public BaseActivity activity;
  
  public Drawable fileIcon;
  public Drawable fileLoadedIcon;
  public Drawable filePackedIcon;
  public Drawable filePackedLoadedIcon;
  public Drawable folderIcon;
  
  /**
   * Holds one of the mode constants. It is set only in the constructor, because layoutRes and
   * itemLayoutRes are chosen there from it.
   */
  public int mode;
  
  /**
   * Uses cancel rather than dismiss, so a listener set through setOnCancel also runs.
   */
  public static final DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {
    public void onClick(DialogInterface dialog, int which) {
      dialog.cancel();
    }
  };
  
  /**
   * Reacts only on ACTION_UP of the back key, so the down event does not also close the dialog. It
   * returns true to consume the key. Any other key returns false and gets the default handling.
   */
  public static final DialogInterface.OnKeyListener backKeyListener = new DialogInterface.OnKeyListener() {
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
      if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
        dialog.cancel();
        return true;
      }
      return false;
    }
  };
  
  /**
   * configureFolderType clears this for folder type 22. It decides whether show builds the recents
   * spinner and whether refreshList moves the spinner to the current folder.
   */
  public boolean showRecents = true;
  /**
   * Set when folderPath throws StorageException during configureFolderType. show then reports the
   * error and returns before inflating anything.
   */
  public boolean storageError = false;
  
  public int layoutRes;
  public int itemLayoutRes;
  
  /**
   * show assigns these views and the dialog. refreshList and updateConfirmState dereference them,
   * so neither may run before show has built them.
   */
  public AlertDialog dialog = null;
  public ListView listView = null;
  public Spinner recentSpinner = null;
  public EditText nameEditText = null;
  public TextView headerText;
  
  public String title;
  
  /**
   * baseFolder is the start folder of the type and does not change. currentFolder moves as the
   * user navigates. listEntries offers ".." when currentFolder is longer than baseFolder, or when
   * external browsing is allowed on a real path.
   */
  public String baseFolder;
  public String currentFolder;
  
  /**
   * True when the base folder is a real file-system path. It lets setAllowExternal open ".."
   * beyond baseFolder, and lets an initial file path move currentFolder to that file's parent.
   */
  public boolean isExternal;
  
  /**
   * Holds the list from the last refreshList. The item click handler indexes names, paths and
   * folderFlags by list position, so it must match the adapter currently set.
   */
  public FileEntries entries = null;
  /**
   * Holds a folder name to scroll to after the next refresh. Going up via ".." sets it to the
   * folder just left, and refreshList clears it after one try.
   */
  public String pendingSelection;
  
  /**
   * Appended to the typed name when saving. configureFolderType does not assign it for types 4, 5,
   * 15, 17, 22 and 23, which listEntries shows with their full file names.
   */
  public String extension;
  public boolean ignoreNextSelection = true; // skip the spinner's initial selection event
  
  /**
   * show creates a fresh list, and every item click clears and refills it according to the mode.
   * Its size enables or disables OK. The list object itself is handed to the multi-file callback.
   */
  public ArrayList selectedPaths;
  public FileCallback singleFileCallback;
  public FileCallback preloadCallback;
  public MultiFileCallback multiFileCallback;
  
  public DialogInterface.OnCancelListener cancelListener;
  
  public static interface PreviewToggleCallback
  {
    public void onPreviewChanged(boolean enabled);
  }  
  
  public PreviewToggleCallback previewListener;
  /**
   * Static, so every dialog shares these values. smallItemSize is read in the constructor, so
   * loadPreferences must run before a dialog is constructed for it to take effect.
   */
  public static boolean autoPreview;
  public static boolean smallItemSize;
  public View.OnClickListener neutralListener;
  
  public String subject;
  
  public String actionLabel;
  public View.OnClickListener actionListener;
  
  public String initialFileName;
  public String initialName;
  public String fileNameInfo;
  public String extraInfo;
  /**
   * Set by setAllowExternal. Together with isExternal it allows a ".." row even when currentFolder
   * equals baseFolder.
   */
  public boolean showUpEntry;
  
  public OverwriteCheck overwriteCheck;
  public OverwriteMessageProvider overwriteMessageProvider;
  
  public int folderType;
  public final static SparseBooleanArray recentFoldersStale; // true until a folder of that type was saved
  public final static SparseArray recentFolders; // ARRAY: Integer -> LINKEDLIST
  public final static SparseArray recentFolderKeys; // ARRAY: Integer -> String
  
  static
  {
    // init values on first class load
    final int[] indices = PresetStrings.browsableFolderTypes;
    final int count = indices.length;
    
    recentFolders = new SparseArray();
    recentFolderKeys = new SparseArray(count);
    recentFoldersStale = new SparseBooleanArray(count);
    
    // Each browsable type starts out stale, with an empty recents list and a preference key
    // "recentFolders:" plus the type number. loadRecentFolders fills the lists later.
    for (int i=0; i<count; i++)
    {
      final int key = indices[i];
      recentFoldersStale.put(key, true);
      recentFolderKeys.put(key, "recentFolders:" + String.valueOf(key));
      final LinkedList list = new LinkedList();
      recentFolders.put(key, list);
    }
  }
  
  public static DialogInterface.OnClickListener getCancelListener()
  {
    return cancelClickListener;
  }
  
  /**
   * Prefixes each entry with its list index so the order can be rebuilt from an unordered set. The
   * header entry is skipped, but its index still counts. For example, ["<recent folders>", "/a",
   * "/b"] becomes {"1:/a", "2:/b"}, and fillRecentFolders sorts by those numbers.
   */
  public static Set toStorableSet(LinkedList list)
  {
    final int count = list.size();
    final Set result = new HashSet(count);
    for (int i=0; i<count; i++)
    {
      final String pathOrLabel = (String)list.get(i);
      if (!pathOrLabel.equals("<recent folders>"))
        result.add(String.valueOf(i) + ':' + pathOrLabel);
    }
    return result;
  }
  
  /**
   * A missing key keeps the value the static field already holds.
   */
  public static void loadPreferences(Context context)
  {
    final PreferenceStore.PreferencesAccess prefs = PreferenceStore.get(context);
    autoPreview = prefs.getBoolean("fileBrowserAutoPreview", autoPreview);
    smallItemSize = prefs.getBoolean("fileBrowserSmallItemSize", smallItemSize);
  }
  
  /**
   * Flips the shared flag and stores it with apply, which writes asynchronously. Every open dialog
   * sees the new value at once.
   */
  public static void toggleAutoPreview(Context context)
  {
    autoPreview = !autoPreview;
    
    final PreferenceStore.PreferencesAccess.Editor prefs = PreferenceStore.get(context).edit();
    prefs.putBoolean("fileBrowserAutoPreview", autoPreview);
    prefs.apply();
  }
  
  /**
   * Rebuilds each type's in-memory list from its stored set, or from an empty set if nothing is
   * stored. It leaves recentFoldersStale alone, so show does not jump to the last folder until
   * saveRecentFolder has run for that type.
   */
  public static void loadRecentFolders(Context context)
  {
    final PreferenceStore.PreferencesAccess prefs = PreferenceStore.get(context);
    final int[] indices = PresetStrings.browsableFolderTypes;
    final int count = indices.length;
    for (int i=0; i<count; i++)
    {
      final int key = indices[i];
      final Set storedFolders = prefs.getStringSet((String)recentFolderKeys.get(key), new LinkedHashSet());
      fillRecentFolders(storedFolders, key);
    }
  }
  
  /**
   * Maps the five virtual folder types to labels. These labels also act as pseudo-paths in
   * currentFolder, and listEntries detects them by string equality. Every other type gets
   * ":dummyroot:", which is also compared against currentFolder.
   */
  public static String getFolderLabel(int folderType)
  {
    final String result;
    switch (folderType)
    {
      case 4:
        result = "(Factory\u00a0Samples)";
        break;
      case 22:
        result = "(Currently\u00a0used\u00a0Samples)";
        break;
      case 11:
        result = "(Factory\u00a0Presets)";
        break;
      case 12:
        result = "(Factory\u00a0Sound Sets)";
        break;
      case 13:
        result = "(Init\u00a0Presets)";
        break;
      default:
        result = ":dummyroot:";
    }
    return result;
  }
  
  /**
   * A string that isPathAvailable's helper does not treat as a file-system path, such as a virtual
   * label, counts as available. Only real paths are checked on disk.
   */
  public static boolean isPathAvailable(String path)
  {
    return !PresetStrings.isFileSystemPath(path) || (new File(path).exists());
  }
  
  public static void fillRecentFolders(Set storedFolders, int folderType)
  {
    // add items to temp list & numerically sort them
    final ArrayList cache = new ArrayList();
    cache.addAll(storedFolders);
    // Orders the entries by the integer before the first ':'. If either prefix fails to parse, the
    // pair compares as equal and keeps its relative order, because Collections.sort is stable.
    Collections.sort(cache, new Comparator<String>() {
      public int compare(String left, String right)
      {
        // extract & compare index of left/right -> format is index:path/label
        int result = 0;
        try
        {
          final int leftIndex = Integer.parseInt(left.substring(0, left.indexOf(':')));
          final int rightIndex = Integer.parseInt(right.substring(0, right.indexOf(':')));
          if (leftIndex > rightIndex)
            result = 1;
          else if (leftIndex < rightIndex)
            result = -1;
        }
        catch (NumberFormatException e)
        {
          // ignore -> at least one is not in format index:path
        }
        return result;
      }
    });
    
    // strip index off & store as folders (with the "<recent folders>" entry on top)
    final LinkedList targetStore = (LinkedList)recentFolders.get(folderType);
    targetStore.clear();
    final int itemCount = cache.size();
    for (int i2=0; i2<itemCount; i2++)
    {
      // strip index information & store folder/path
      final String itemString = (String)cache.get(i2);
      // Keeps everything after the first ':', so colons later in a path survive; for example,
      // "3:/sdcard/x" gives "/sdcard/x". An entry is kept if isPathAvailable accepts it or if it
      // is the type 12 label, so folders that have since vanished drop out.
      final String folder = itemString.substring(itemString.indexOf(':') + 1);
      // check path availability (except for the factory sound sets label)
      if ((folder.equals(getFolderLabel(folderType))) && (folderType == 12) || (isPathAvailable(folder)))
        targetStore.add(folder);
    }
    
    // The header sits at index 0. Spinner position 0 therefore means no recent folder is chosen,
    // and getLastRecentFolder reads index 1.
    targetStore.addFirst("<recent folders>");
  }
  
  /**
   * Loads the five row icons and chooses the layouts from the mode and from the static
   * smallItemSize at this moment. An unknown mode leaves both layout ids at 0.
   */
  public FileBrowserDialog(BaseActivity activity, int mode)
  {
    super();
    
    this.activity = activity;
    
    fileIcon = ButtonImages.load("ricon_file.png", true);
    fileLoadedIcon = ButtonImages.load("ricon_file_loaded.png", true);
    filePackedIcon = ButtonImages.load("ricon_file_packed.png", true);
    filePackedLoadedIcon = ButtonImages.load("ricon_file_packed_loaded.png", true);
    folderIcon = ButtonImages.load("ricon_folder.png", true);
    
    this.mode = mode;
    
    switch (mode) {
      case OPEN_MODE:
      case PRELOAD_MODE:
        layoutRes = LayoutIds.fileBrowserOpen;
        itemLayoutRes = smallItemSize ? LayoutIds.fileItemSmall : LayoutIds.fileItem;
        break;
      case SAVE_MODE:
        layoutRes = LayoutIds.fileBrowserSave;
        itemLayoutRes = smallItemSize ? LayoutIds.fileItemSmall : LayoutIds.fileItem;
        break;
      case DELETE_MODE:
      case SHARE_MODE:
        layoutRes = LayoutIds.fileBrowserMulti;
        itemLayoutRes = smallItemSize ? LayoutIds.fileItemMultiSmall : LayoutIds.fileItemMulti;
        break;
    }
  }
  
  public FileBrowserDialog setFolderType(int folderType)
  {
    return setFolderTypeWithFlag(folderType, false);
  }
  
  /**
   * Like setFolderType, but it also remembers the file's base name and, when browsing real
   * storage, may open the file's parent folder.
   */
  public FileBrowserDialog setFolderTypeWithPath(int folderType, String fullFilePath)
  {
    return configureFolderType(folderType, false, fullFilePath);
  }
  
  public FileBrowserDialog setFolderTypeWithFlag(int folderType, boolean fSameWaveFolder)
  {
    return configureFolderType(folderType, fSameWaveFolder, null);
  }
  
  /**
   * Sets everything that depends on the folder type. Recents are hidden for type 22. The start
   * folder is either a virtual label or the type's real folder. A StorageException only sets
   * storageError, which show then reports instead of opening.
   */
  public FileBrowserDialog configureFolderType(int folderType, boolean fSameWaveFolder, String initialFilePath)
  {
    this.folderType = folderType;
    
    showRecents = folderType != 22;
    // These types get no extension. The save path then relies on the name the user typed, and
    // listEntries shows their files with the extension kept.
    if ((folderType != 4) && (folderType != 5) && (folderType != 15) && (folderType != 17) && (folderType != 22) && (folderType != 23))
      extension = PresetStrings.extension(folderType);
    subject = PresetStrings.typeName(folderType);
    
    switch (folderType)
    {
      case 4:
      case 22:
      case 11:
      case 12:
      case 13:
        // Virtual types start at their label instead of a disk folder. listEntries recognises the
        // label and builds a generated list for it.
        currentFolder = baseFolder = getFolderLabel(folderType);
        isExternal = false;
        break;
      default:
        try
        {
          final String folder = PresetStrings.folderPath(folderType);
          baseFolder = folder;
          currentFolder = folder;
          isExternal = PresetStrings.isFileSystemPath(folder);
        }
        catch (StorageException e)
        {
          // baseFolder and currentFolder keep their earlier values here (null on a new dialog).
          // show checks storageError before using them.
          storageError = true;
        }
        break;
    }
    
    // if we have an initially preselected file, also ensure to show the containing folder, not the default one
    if (initialFilePath != null)
    {
      initialFileName = PresetStrings.baseName(initialFilePath);
      // Opens the parent folder only for real storage paths outside the factory preset, sound set
      // and sample pack directories, which the load*Entries helpers list instead. initialFileName
      // still holds the base name, which fills the save field and stops show from restoring the
      // last recent folder.
      if ((isExternal) && (PresetStrings.isFileSystemPath(initialFilePath)) && (!initialFilePath.startsWith(StoragePaths.getSpSynthPresetsDir().getAbsolutePath())) && (!initialFilePath.startsWith(StoragePaths.getSpSoundSetsDir().getAbsolutePath())) && (!initialFilePath.startsWith(StoragePaths.getSamplePacksDir().getAbsolutePath())))
        currentFolder = PresetStrings.parentOf(initialFilePath);
    }
    
    return this;
  }
  
  public FileBrowserDialog setTitle(String title)
  {
    this.title = title;	
    return this;
  }
  
  /**
   * Outside save mode this logs and returns null instead of this. A call chained after it would
   * then run on null, and the same holds for the other mode-specific setters.
   */
  public FileBrowserDialog setNote(String fileNameInfo)
  {
    if (mode == SAVE_MODE)
    {
      this.fileNameInfo = fileNameInfo;
      return this;
    }
    AppLog.log("ERROR: the fileNameInfo is only allowed for mode save");
    return null;
  }
  
  /**
   * Virtual labels for types 11, 13, 12 and 4, and any folder of type 22, return a generated list
   * without a ".." row. Otherwise it sizes FileEntries from the subfolder count, the file count
   * and an optional "..", then adds ".." first, then folders, then files. ignoreUpEntry suppresses
   * ".." for selectNeighbor.
   */
  public FileEntries listEntries(boolean ignoreUpEntry) {
    int n = 0;
    
    String label = getFolderLabel(folderType);
    // loadBankEntries yields file rows only in its fallback branch, which lists the preset root
    // itself. In that case currentFolder becomes that real folder, so later joins, saves and ".."
    // work on a disk path instead of the label.
    if (folderType == 11 && currentFolder.equals(label)) {
      FileEntries entries = loadBankEntries();
      boolean[] foldermask = entries.folderFlags;
      for (int i=0, iCount=foldermask.length; i<iCount; i++)
        if (!foldermask[i]) {
          currentFolder = PresetStrings.folderPath(folderType);
          break;
        }
      return entries;
    }
    else if (folderType == 13 && currentFolder.equals(label)) {
      return loadPresetEntries();
    }
    else if (folderType == 12 && currentFolder.equals(label)) {
      return loadPresetRootEntries();
    }
    else if (folderType == 4 && currentFolder.equals(label)) {
      return loadFactoryEntries();
    }
    else if (folderType == 22)
    {
      return loadSoundEntries();
    }
    
    // get sub-folders first
    final String[] foldernames = PresetStrings.listFiles(currentFolder, 21);
    final String[] filenames = PresetStrings.listFiles(currentFolder, folderType);
    
    if (foldernames != null)
      n += foldernames.length;
    if (filenames != null)
      n += filenames.length;
    
    final String rootFolder = StoragePaths.getRootDir().getAbsolutePath();
    // ".." is offered when it is not suppressed and either external browsing is on for a real
    // path, or currentFolder is longer than baseFolder. For example, base "/x/P" and current
    // "/x/P/A" allows it.
    boolean allowUpEntry = !ignoreUpEntry && (isExternal && showUpEntry || currentFolder.length() > baseFolder.length());
    if (allowUpEntry && isExternal)
    {
      // On real storage, ".." is removed again for "/", for a string without any '/', and at the
      // storage root directory.
      allowUpEntry = (currentFolder.lastIndexOf('/') >= 0 && currentFolder.length() > 1);
      if (currentFolder.equals(rootFolder))
        allowUpEntry = false;
    }
    if (allowUpEntry)
      n++;
    
    final FileEntries entries = new FileEntries(n);
    if (allowUpEntry)
    {
      // For factory types, a folder that sits directly under the virtual label gets a ".." row
      // back to the label instead of to its disk parent. The scan stops at the first file row,
      // because the loader lists folders before files.
      final boolean factoryFolderType = (folderType == 4) || (folderType == 11) || (folderType == 12) || (folderType == 13);
      boolean gotBaseFolder = false;
      
      if (factoryFolderType)
      {
        final FileEntries baseFolders = loadFolderEntries(folderType);
        final String[] baseFolderList = baseFolders.paths;
        final boolean[] baseFolderMask = baseFolders.folderFlags;
        final int listCount = baseFolders.count;
        for (int i=0; i<listCount; i++)
        {
          if (!baseFolderMask[i])
            break;
          if (baseFolderList[i].equals(currentFolder))
          {
            // one step below a fake base folder
            entries.addEntry("..", label, true);
            gotBaseFolder = true;
            break;
          }
        }
      }
      if (!gotBaseFolder)
      {
        // strip off next lower folder
        String parentFolder = "/";
        final int slashIdx = currentFolder.lastIndexOf('/');
        if (slashIdx > 0)
          parentFolder = currentFolder.substring(0, slashIdx);
        else if (slashIdx != 0)
        {
          final int colonIdx = currentFolder.lastIndexOf(':');
          parentFolder = currentFolder.substring(0, colonIdx + 1);
        }
        entries.addEntry("..", parentFolder, true);
      }
    }
    
    for (int i=0; foldernames != null && i<foldernames.length; i++)
    {
      final String folderFileName = foldernames[i];
      final String folderPathName = PresetStrings.join(currentFolder, folderFileName);
      entries.addEntry(folderFileName, folderPathName, true);
    }
    // For these types, file rows keep their full names and the last flag comes from
    // SetInfoLoader.isLoaded. Other types show base names, set the fourth flag when the path ends
    // in "e", and pass false last.
    if ((folderType == 4) || (folderType == 5) || (folderType == 15) || (folderType == 17) || (folderType == 23))
    {
      for (int i=0; filenames != null && i<filenames.length; i++)
      {
        final String fileFileName = filenames[i]; 
        final String filePathName = PresetStrings.join(currentFolder, fileFileName);
        entries.addFileEntry(fileFileName, filePathName, false, false, SetInfoLoader.isLoaded(MediaStore2.toKey(filePathName)));
      }
    }
    else
    {
      for (int i=0; filenames != null && i<filenames.length; i++)
      {
        final String fileFileName = filenames[i]; 
        final String filePathName = PresetStrings.join(currentFolder, fileFileName);
        entries.addFileEntry(PresetStrings.baseName(fileFileName), filePathName, false, filePathName.endsWith("e"), false);
      }
    }
    
    return entries;
  }
  
  /**
   * Reloads the list for currentFolder, then syncs the selection, the header and the recents
   * spinner. It needs dialog, listView, headerText and, with recents shown, recentSpinner to
   * exist. That is why show calls it last.
   */
  public void refreshList()
  {
    try
    {
      entries = listEntries(false);
    }
    catch (StorageException e)
    {
      // Neither entries nor the adapter are changed here. After the error message the dialog is
      // cancelled, so the cancel listener runs.
      showStorageError();
      dialog.cancel();
      return;
    }
    
    final FileEntries e = entries;
    
    // Builds a new adapter on every refresh, so list positions always refer to the entries just
    // assigned.
    final FileListAdapter adapter = new FileListAdapter(activity, itemLayoutRes, ResourceIds2.fileItemText, e,
      fileIcon, fileLoadedIcon, filePackedIcon, filePackedLoadedIcon, folderIcon);
    listView.setAdapter(adapter);
    
    // try to set the initial selection if any
    if (pendingSelection != null)
    {
      final String[] fileList = e.names;
      final boolean[] folderMask = e.folderFlags;
      // Only folder rows are searched, because the loop stops at the first file. pendingSelection
      // holds a folder name that was set when going up.
      for (int i=0, iCount=fileList.length; i<iCount; i++)
        if (pendingSelection.equals(fileList[i]))
        {
          // ensure to really select the file and not the upfolder
          final int fixedIndex = (i == 1) ? 0 : i;
          listView.setSelection(fixedIndex);
          break;
        }
        else if (!folderMask[i])
          break;
      
      pendingSelection = null;
    }
    
    final String label = getFolderLabel(folderType);
    if (currentFolder.equals(label))
      headerText.setText(title + ":\n" + new NamedItem(currentFolder, 46));
    else
      headerText.setText(title + ":\n" + new NamedItem(currentFolder, 46));
    
    // Moves the spinner to the row whose path equals currentFolder; if several rows match, the
    // last one wins, and if none match it goes to header row 0. The selection event this may fire
    // changes nothing, because the listener ignores the header and the current folder, so no
    // refresh loop starts.
    if (showRecents)
    {
      boolean foundList = false;
      final LinkedList recent = (LinkedList)recentFolders.get(folderType);
      final int count = recent.size();
      for (int i=0; i<count; i++)
      {
        final String folder = (String)recent.get(i);
        if (currentFolder.equals(folder))
        {
          recentSpinner.setSelection(i);
          foundList = true;
        }
      }
      if (!foundList)
        recentSpinner.setSelection(0);
    }
  }
  
  /**
   * Returns the most recent real folder at index 1, or null when the list holds only the header.
   */
  public String getLastRecentFolder()
  {
    final LinkedList entries = (LinkedList)recentFolders.get(folderType);
    return ((entries.size() > 1)  ? (String)entries.get(1) : null);
  }
  
  /**
   * Moves the folder to the front, drops any earlier copy, caps the list at 10 folders and puts
   * the header back before storing it. For example, [hdr, /a, /b] plus /b gives [hdr, /b, /a].
   * Virtual labels are not stored, except the type 12 label.
   */
  public void saveRecentFolder(String folder, int fileType)
  {
    if (folder.equals(getFolderLabel(fileType)) && (fileType != 12))
      return;
    
    final LinkedList list = (LinkedList)recentFolders.get(fileType);
    if (list.size() > 0 && ((String)list.getFirst()).equals("<recent folders>"))
      list.removeFirst();
    if (list.contains(folder))
      list.remove(folder);
    list.addFirst(folder);
    if (list.size() > 10)
      list.removeLast();
    list.addFirst("<recent folders>");
    
    final PreferenceStore.PreferencesAccess.Editor prefs = PreferenceStore.get(activity).edit();
    prefs.putStringSet((String)recentFolderKeys.get(fileType), toStorableSet(list));
    prefs.apply();
    
    // From now on show may reopen this type in its last used folder.
    recentFoldersStale.put(fileType, false);
  }
  
  /**
   * Types 5 and 16 share their recents: a folder used with either one is saved under both.
   */
  public void addRecentFolder(String folder)
  {
    if ((folderType == 5) || (folderType == 16))
    {
      saveRecentFolder(folder, 5);
      saveRecentFolder(folder, 16);
    }
    else
      saveRecentFolder(folder, folderType);
  }
  
  /**
   * In save mode OK needs a non-empty name; in other modes it needs at least one selected path. In
   * preload mode with a preview listener, the preview button follows the same state. It needs
   * dialog to be shown, because getButton returns the buttons only after that.
   */
  public void updateConfirmState()
  {
    final boolean enabled;
    if (mode == SAVE_MODE)
    {
      final String pathName = (nameEditText.getText() != null) ? nameEditText.getText().toString() : null;
      enabled = pathName != null && pathName.length() > 0;
    }
    else
      enabled = selectedPaths.size() > 0; 
    
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled);
    if (mode == PRELOAD_MODE && (neutralListener != null))
      dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(enabled);
  }
  
  public FileBrowserDialog setAllowExternal(boolean showUpEntry)
  {
    this.showUpEntry = showUpEntry;
    return this;
  }
  
  public FileBrowserDialog setOverwriteCheck(FileBrowserDialog.OverwriteCheck customOverwriteCheckCallback)
  {
    if( mode == SAVE_MODE ) {
      this.overwriteCheck = customOverwriteCheckCallback;
      return this;
    }
    AppLog.log("ERROR: the customOverwriteCheckCallback is only allowed for mode save");
    return null;
  }
  
  /**
   * Returning true means the dialog should ask before writing pathName. When set, it replaces the
   * default check for an existing file.
   */
  public static interface OverwriteCheck
  {
    public boolean check(String pathName);
  }
  
  public FileBrowserDialog setOverwriteMessageProvider(FileBrowserDialog.OverwriteMessageProvider customOverwriteMsgGenCallback)
  {
    if ( mode == SAVE_MODE) {
      this.overwriteMessageProvider = customOverwriteMsgGenCallback;
      return this;
    }
    AppLog.log("ERROR: the customOverwriteMsgGenCallback is only allowed for mode save");
    return null;    
  }  
  
  /**
   * Receives the base name of the target file and returns the text of the overwrite warning.
   */
  public static interface OverwriteMessageProvider
  {
    public String getMessage(String fileName);
  }
  
  public FileBrowserDialog setMultiFileCallback(MultiFileCallback callback)
  {
    if (mode == DELETE_MODE || mode == SHARE_MODE)
      multiFileCallback = callback;
    else 
    {
      AppLog.log("ERROR: Multi Files callback is only allowed for mode delete or share");
      return null;
    }
    return this;
  }
  
  /**
   * Receives selectedPaths itself rather than a copy, so its contents change if the user clicks in
   * the list again.
   */
  public static interface MultiFileCallback
  {
    public void onFilesChosen(ArrayList pathNames);
  }
  
  public static interface FileCallback
  {
    public void onFileChosen(String pathName);
  }
  
  public FileBrowserDialog setOnCancel(DialogInterface.OnCancelListener cancelListener)
  {
    this.cancelListener = cancelListener;
    return this;
  }
  
  public FileBrowserDialog setNeutralListener(View.OnClickListener neutralListener)
  {
    return setNeutralListenerWithPreview(neutralListener, null);
  }
  
  public FileBrowserDialog setNeutralListenerWithPreview(View.OnClickListener neutralListener, PreviewToggleCallback previewListener)
  {
    this.neutralListener = neutralListener;
    this.previewListener = previewListener;
    return this;
  }
  
  public FileBrowserDialog setPreloadCallback(FileCallback callback)
  {
    if (mode == PRELOAD_MODE)
      preloadCallback = callback;
    else
    {
      AppLog.log("ERROR: Single File Preloaded callback is only allowed for mode preload");
      return null;
    }
    return this;
  }
  
  public FileBrowserDialog setSingleFileCallback(FileCallback callback)
  {
    if (mode != DELETE_MODE && mode != SHARE_MODE)
      singleFileCallback = callback;
    else
    {
      AppLog.log("ERROR: Single File callback is not allowed for mode delete or share");
      return null;
    }
    return this;
  }
  
  /**
   * Holds a single title-bar action. A second call replaces the label and listener of the first,
   * and show displays the button only when a listener is set.
   */
  public FileBrowserDialog addButton(String label, View.OnClickListener listener)
  {
    actionLabel = label;
    actionListener = listener;
    return this;
  }
  
  /**
   * initialName is put into the default title only; it is ignored when setTitle has given a title.
   */
  public FileBrowserDialog setTitlePrefix(String fileName)
  {
    this.initialName = fileName;
    return this;
  }
  
  public FileBrowserDialog setExtraInfo(String info)
  {
    extraInfo = info;
    return this;
  }
  
  /**
   * The order matters. currentFolder may be replaced by the last recent folder before anything is
   * listed. dialog.show must come before getButton and updateConfirmState, and refreshList runs
   * last because it needs headerText, listView and the shown dialog.
   */
  public void show()
  {
    if (storageError)
    {
      showStorageError();
      return;
    }
    // simply enable selection of file or restore it at refresh
    pendingSelection = null;
    // A fresh list on each show, so showing the dialog again starts with nothing selected.
    selectedPaths = new ArrayList();
    
    final Resources resources = activity.getResources();
    final LayoutInflater inflater = LayoutInflater.from(activity);
    final View view = inflater.inflate(layoutRes, null);
    
    // The spinner is looked up in every case. When recents are hidden it is set to GONE, and
    // recentSpinner still holds it.
    Spinner spinner = (Spinner)view.findViewById(ResourceIds2.recentFoldersSpinner);
    recentSpinner = spinner;
    if (showRecents)
    {
      final LinkedList recent = (LinkedList)recentFolders.get(folderType);
      final ArrayList items = new ArrayList();
      for (int i = 0, iCount = recent.size(); i < iCount; i++)
        items.add(new NamedItem((String)recent.get(i), 61));
      
      final ArrayAdapter<NamedItem> spinnerArrayAdapter = new ArrayAdapter<NamedItem>(activity, android.R.layout.simple_spinner_item, items);
      spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      spinner.setAdapter(spinnerArrayAdapter);
      spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView parent, View view, int position, long id)
        {
          if (ignoreNextSelection)
          {
            ignoreNextSelection = false;
            return;
          }
          // position indexes the items snapshot taken when show ran, not the live static list,
          // which saveRecentFolder may change later.
          final String selectedPath = ((NamedItem)items.get(position)).text;
          if ((!selectedPath.equals("<recent folders>")) && (!currentFolder.equals(selectedPath)))
          {
            // A missing folder shows a hint and leaves currentFolder unchanged. refreshList still
            // runs, which moves the spinner back to the current folder's row.
            if ((selectedPath.equals(getFolderLabel(folderType)) && (folderType == 12)) || (isPathAvailable(selectedPath)))
            {
              pendingSelection = null;
              currentFolder = selectedPath;
            }
            else
            {
              // folder is no longer available -> give a hint
              new DialogBuilder(activity)
                .setTitle(resources.getString(ResourceIds4.folderNotFoundTitle))
                .setMessage(resources.getString(ResourceIds4.folderNotFoundMessage, selectedPath))
                  .setPositiveButton(resources.getString(ResourceIds4.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                      // no action needed
                    }
                  }).show();
            }
            refreshList();
          }
        }
         
        public void onNothingSelected(AdapterView parent)
        {
          // do nothing
        }
      });
      
      // Reopens in the last used folder only after saveRecentFolder has run for this type since
      // the class loaded, and only when no initial file was given.
      final String currentLastFolder = getLastRecentFolder();
      if ((currentLastFolder != null) && !recentFoldersStale.get(folderType) && (initialFileName == null))
        currentFolder = currentLastFolder;
    }
    else
      spinner.setVisibility(View.GONE);
    
    ListView list = (ListView)view.findViewById(ResourceIds2.fileList);
    listView = list;
    list.setItemsCanFocus(false);
    list.setFastScrollEnabled(true);
    list.setCacheColorHint(Color.TRANSPARENT);
    list.setScrollbarFadingEnabled(false);
    list.setFastScrollAlwaysVisible(true);
    
    if (mode == SAVE_MODE)
    {
      final EditText nameInput = (EditText)view.findViewById(ResourceIds2.fileNameEdit);
      nameEditText = nameInput;
      final float six = DialogListeners.toPixels(6f);
      DialogListeners.setPadding(nameInput, six, six, six, six);
      nameInput.setText(initialFileName);
      // The watcher is attached after the prefill, so setText does not call updateConfirmState
      // while dialog is still null.
      nameInput.addTextChangedListener(new TextWatcher() {
        public void afterTextChanged(Editable s)
        {
          updateConfirmState();
        }
        
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {}
        
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {}
      });
      
      if (fileNameInfo != null)
      {
        final TextView nameInfo = (TextView)view.findViewById(ResourceIds2.fileNameInfo);
        final float eight = DialogListeners.toPixels(8f);
        DialogListeners.setPadding(nameInfo, eight, 0f, eight, six);
        nameInfo.setText(fileNameInfo);
        nameInfo.setVisibility(View.VISIBLE);
      }
    }
    
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView parent, View view, int position, long id)
      {
        // Every click starts from an empty selection, so clicking a folder leaves OK disabled.
        selectedPaths.clear();
        
        // Folder rows navigate. For "..", the name of the folder being left is kept so refreshList
        // can scroll back to it.
        if (entries.folderFlags[position])
        {
          if ("..".equals(entries.names[position]))
          {
            // remember the folder we come from to select it after going up
            pendingSelection = PresetStrings.fileName(currentFolder);
          }
          currentFolder = entries.paths[position];
          refreshList();
        }
        else
        {
          switch (FileBrowserDialog.this.mode) {
            case OPEN_MODE:
              selectedPaths.add(entries.paths[position]);
              break;
            case SAVE_MODE:
            {
              String defaultName = entries.names[position]; 
              if (folderType == 8 || folderType == 9 || folderType == 14)
              {
                // strip off a trailing "_VTnn" (nn 0..12) or "_Tnn" (nn 0..24) suffix
                if (defaultName.length()>2)
                {
                  // Strips a numbered suffix from the name. "Lead_VT05" gives "Lead", because 5 is
                  // in 0..12, and "Bass_T17" gives "Bass". "Pad_T30" stays as it is, because 30 is
                  // above 24.
                  final String mainPart2 = defaultName.substring(0, defaultName.length()-2);
                  final String suffix = defaultName.substring(defaultName.length()-2);
                  try
                  {
                    if (mainPart2.endsWith("_VT"))
                    {
                      final int lastTwoChars = Integer.parseInt(suffix);
                      if (lastTwoChars >= 0 && lastTwoChars <= 12)
                        defaultName = defaultName.substring(0, defaultName.length()-5);
                    }
                    else if (mainPart2.endsWith("_T"))
                    {
                      final int lastTwoChars = Integer.parseInt(suffix);
                      if (lastTwoChars >= 0 && lastTwoChars <= 24)
                        defaultName = defaultName.substring(0, defaultName.length()-4);
                    }
                  }
                  catch (NumberFormatException e)
                  {
                    // no number at the end of the name -> keep it unchanged
                  }
                }
              }
              nameEditText.setText(defaultName);
              break;
            }
            // Each file click previews at once through preloadCallback. OK later passes the same
            // path to singleFileCallback.
            case PRELOAD_MODE:
              selectedPaths.add(entries.paths[position]);
              if (selectedPaths.size()>0)
                preloadCallback.onFileChosen((String)selectedPaths.get(0));
              break;
            case DELETE_MODE:
            case SHARE_MODE:
              // Rebuilds the selection from every checked row in the ListView, not just the
              // clicked one, so all marked files are passed on.
              SparseBooleanArray checked = list.getCheckedItemPositions();
              for (int i=0, iCount = entries.names.length; i<iCount; i++)
              {
                if(checked.get(i)) 
                  selectedPaths.add(entries.paths[i]);
              }
              break;
          }
        }
        // Runs after every click, including navigation, so the OK state always matches
        // selectedPaths or the name field.
        updateConfirmState();
      }
    });    
    
    // When no title was set, one is built from the mode's string with subject and initialName,
    // then extraInfo is appended after a space.
    if (title == null)
    {
      if (initialName == null)
        initialName = "";
      String defaultTitle = "";
      switch (FileBrowserDialog.this.mode)
      {
        case OPEN_MODE:
        case PRELOAD_MODE:
          title = resources.getString(ResourceIds4.openTitle, subject, initialName);
          defaultTitle = resources.getString(ResourceIds4.openTitle, subject, defaultTitle);
          break;
        case SAVE_MODE:
          title = resources.getString(ResourceIds4.saveTitle, subject, initialName);
          defaultTitle = resources.getString(ResourceIds4.saveTitle, subject, defaultTitle);
          break;
        case SHARE_MODE:
          title = resources.getString(ResourceIds4.shareTitle, subject, initialName);
          defaultTitle = resources.getString(ResourceIds4.shareTitle, subject, defaultTitle);
          break;
        case DELETE_MODE:
          title = resources.getString(ResourceIds4.deleteTitle, subject, initialName);
          defaultTitle = resources.getString(ResourceIds4.deleteTitle, subject, defaultTitle);
          break;
      }
      if (extraInfo != null)
        title += " " + extraInfo;
    }
    
    // This header text is temporary; refreshList replaces it with the title plus the current
    // folder.
    View titleView = inflater.inflate(LayoutIds.fileBrowserTitle, null);
    headerText = (TextView)titleView.findViewById(ResourceIds2.titleText);
    headerText.setText(title + "\n");
    
    if (actionListener != null)
    {
      Button actionButton = (Button)titleView.findViewById(ResourceIds2.titleActionButton);
      actionButton.setText(actionLabel);
      actionButton.setOnClickListener(actionListener);
      actionButton.setVisibility(View.VISIBLE);
    }
    
    AlertDialog.Builder builder = new DialogBuilder(activity)
      .setCustomTitle(titleView)
      .setView(view)
      .setPositiveButton(resources.getString(ResourceIds4.ok), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which)
          {
            // AlertDialog closes itself after this handler returns. The follow-up confirmation
            // dialogs are separate dialogs and outlive it.
            switch (FileBrowserDialog.this.mode) {
              case OPEN_MODE:
              case PRELOAD_MODE:
                if (selectedPaths.size()>0)
                {
                  singleFileCallback.onFileChosen((String)selectedPaths.get(0));
                  if (folderType != 22)
                    addRecentFolder(currentFolder);
                }
                break;
              case DELETE_MODE:
                // The recent folder is saved as soon as the confirmation appears, whether or not
                // the user then confirms the delete.
                if (selectedPaths.size()>0)
                {
                  // Popup another dialog for confirmation
                  new DialogBuilder(activity)
                    .setTitle(resources.getString(ResourceIds4.deleteConfirmTitle, subject))
                      .setIcon(Icons.warning)
                        .setMessage(resources.getString(ResourceIds4.deleteConfirmMessage, subject))
                          .setPositiveButton(resources.getString(ResourceIds4.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                              multiFileCallback.onFilesChosen(selectedPaths);
                            }
                          } )
                            .setNegativeButton(resources.getString(ResourceIds4.cancel), FileBrowserDialog.getCancelListener()).show();
                  addRecentFolder(currentFolder);
                }
                break;
              case SHARE_MODE:
                if (selectedPaths.size()>0)
                {
                  multiFileCallback.onFilesChosen(selectedPaths);
                  addRecentFolder(currentFolder);
                }
                break;
              case SAVE_MODE:
                String fileN = (nameEditText.getText() != null) ? nameEditText.getText().toString() : null;
                if (fileN!=null && fileN.length()>0)
                {
                  // Builds the target by joining currentFolder with the typed name plus the type's
                  // extension. The recent folder is saved below whether or not an overwrite prompt
                  // is confirmed.
                  final String filePathName = PresetStrings.join(currentFolder, new StringBuilder(fileN).append(extension).toString());
                  boolean preventOverwrite = false;
                  // A custom check replaces the existence test; a true result leads to the warning
                  // dialog instead of an immediate callback.
                  if( overwriteCheck != null ) {
                    preventOverwrite = overwriteCheck.check(filePathName);
                  } else {
                    preventOverwrite =  PresetStrings.exists(filePathName);
                  }
                  if (preventOverwrite)
                  {
                    String overwriteMsg;
                    if( overwriteMessageProvider != null ) {
                      overwriteMsg = overwriteMessageProvider.getMessage(PresetStrings.baseName(filePathName));
                    } else {
                      overwriteMsg = resources.getString(ResourceIds4.overwriteMessage, PresetStrings.baseName(filePathName), subject);
                    }

                    new DialogBuilder(activity)
                      .setTitle(resources.getString(ResourceIds4.overwriteTitle))
                        .setIcon(Icons.warning)
                          .setMessage(overwriteMsg)
                            .setPositiveButton(resources.getString(ResourceIds4.ok), new DialogInterface.OnClickListener() {
                              public void onClick(DialogInterface dialog, int which) {
                                singleFileCallback.onFileChosen(filePathName);
                              }
                            })
                              .setNegativeButton(resources.getString(ResourceIds4.cancel), FileBrowserDialog.getCancelListener()).show();
                  }
                  else
                  {
                    singleFileCallback.onFileChosen(filePathName);
                  }
                  addRecentFolder(currentFolder);
                }
                break;
            }
          }
        })
        .setNegativeButton(resources.getString(ResourceIds4.cancel), cancelClickListener)
        .setOnKeyListener(backKeyListener);
    // The cancel listener covers the cancel button, the back key and refreshList's storage
    // failure, since each of them calls cancel.
    if (cancelListener != null)
      builder.setOnCancelListener(cancelListener);
    
    if (mode==PRELOAD_MODE && (neutralListener != null))
    {
      // The builder's handler is an empty placeholder. After show, the button's own
      // View.OnClickListener replaces the dialog's handler, so clicking preview does not close the
      // dialog.
      builder.setNeutralButton(resources.getString(ResourceIds4.preview), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            // This will be overridden by the click listener on the button itself later
          }
        });
      dialog = builder.create();
      dialog.show();
      
      // Setup a button with a long click listener
      final Button previewBtn = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
      previewBtn.setOnClickListener(neutralListener);
      
      // Only types 4, 5 and 22 get the long-click auto-preview toggle. Each background variant is
      // built from a new mutated copy of the button's background, so the two variants do not share
      // drawable state.
      boolean supportsAutoPreview = 
        (folderType == 4)
        || (folderType == 5)
        || (folderType == 22);
      if (supportsAutoPreview) {
        Drawable backgroundNormal = previewBtn.getBackground();
        previewBtn.setBackground(null);
        final Drawable defaultBtnBg = DrawableUtil.combine(
          backgroundNormal.getConstantState().newDrawable().mutate(), ButtonImages.load("rbutton_lc_mask.9.png"));
        final Drawable selectedBtnBg = DrawableUtil.combine(
          backgroundNormal.getConstantState().newDrawable().mutate(), ButtonImages.load("rbutton_lc_lcsel_mask.9.png"));
        
        previewBtn.setBackground(autoPreview ? selectedBtnBg : defaultBtnBg);
        // Only long clicking the preview button toggles the autoPreview as we want to keep manually preview a file with a single click
        previewBtn.setLongClickable(true);
        previewBtn.setOnLongClickListener(new View.OnLongClickListener() {
            // Toggles and stores the shared flag, swaps the background and tells previewListener.
            // Returning true consumes the long press, so no normal click follows.
            public boolean onLongClick(View v) {
              toggleAutoPreview(activity);
              Drawable targetBackground = autoPreview  ? selectedBtnBg : defaultBtnBg;
              previewBtn.setBackground(targetBackground);
              if (previewListener != null)
                previewListener.onPreviewChanged(autoPreview);
              return true;
            }
          });
      }
    }
    else if (mode == SAVE_MODE)
    {
      // Same placeholder technique as the preview button, so the save dialog stays open while a
      // folder is created.
      builder.setNeutralButton(resources.getString(ResourceIds4.newFolder), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            // replaced by the click listener on the button itself below
          }
        });
      dialog = builder.create();
      dialog.show();
      
      final Button newFolderBtn = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
      newFolderBtn.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v) {
          View rootView = inflater.inflate(LayoutIds.newFolderDialog, null);
          final TextView newDirNameEdit = (EditText)rootView.findViewById(ResourceIds2.fileNameEdit);
          new DialogBuilder(activity)
            .setTitle(resources.getString(ResourceIds4.newFolderTitle))
              .setView(rootView)
                .setPositiveButton(resources.getString(ResourceIds4.ok), new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                    String newDirName = newDirNameEdit.getText().toString();
                    final String newFolderPath = PresetStrings.join(currentFolder, newDirName);
                    File newFolder = new File(newFolderPath);
                    // An existing name only shows a message. Otherwise the folder is created under
                    // currentFolder, opened and listed.
                    if (newFolder.exists())
                    {
                      String errorMsg = resources.getString(ResourceIds4.folderExistsMessage, newDirName);
                      new DialogBuilder(activity)
                        .setTitle(resources.getString(ResourceIds4.newFolderTitle))
                          .setMessage(errorMsg)
                            .setPositiveButton(resources.getString(ResourceIds4.ok), FileBrowserDialog.getCancelListener()).show();
                    }
                    else
                    {
                      newFolder.mkdir();
                      currentFolder = newFolderPath;
                      refreshList();
                    }
                  }
                })
                  .setNegativeButton(resources.getString(ResourceIds4.cancel), FileBrowserDialog.getCancelListener()).show();
        }
      });
    }
    else 
    {
      dialog = builder.create();
      dialog.show();
    }
    
    // Called once the buttons exist. OK starts disabled in the list modes, and in save mode it
    // depends on the prefilled name.
    updateConfirmState();
    
    refreshList();
  }
  
  /**
   * The RuntimeException is never thrown; it only carries the message text to
   * ProgressModel.showError.
   */
  public void showStorageError()
  {
    final Context context = activity;
    Exception fileAccessException = new RuntimeException("It was not possible to access the requested folder on your storage. This can rarely happen if some other app or process is blocking the access. Just try again.\n"
                                                           + "If the problem continues, reboot your device.");
    ProgressModel.showError(context, "Cannot access Storage!", fileAccessException, true);
  }
  
  /**
   * Returns the generated root list for the four factory types. Any other type logs an error and
   * returns null; listEntries calls this only for factory types.
   */
  public FileEntries loadFolderEntries(int fileType)
  {
    FileEntries result = null;
    switch (fileType)
    {
      case 11:
        result = loadBankEntries();
        break;
      case 12:
        result = loadPresetRootEntries();
        break;
      case 4:
        result = loadFactoryEntries();
        break;
      case 13:
        result = loadPresetEntries();
        break;
      default:
        AppLog.error("ERROR: FolderType ", fileType, " is NOT a factory folder!");
    }
    return result;
  }
  
  /**
   * Lists every subfolder two levels below the synth presets directory as a folder row, after a
   * "Factory Bank" row pointing at the type's own folder. If that second level is empty, it lists
   * the type's folder directly instead, folders first and then files by base name.
   */
  public FileEntries loadBankEntries()
  {
    FileEntries result;
    final String presetSoundSetsFolder = StoragePaths.getSpSynthPresetsDir().getAbsolutePath();
    String[] configFolders = PresetStrings.listFiles(presetSoundSetsFolder, 21);
    
    String[][] configFiles = new String[configFolders.length][];
    int entriesCount = 0;
    for (int i = 0; i < configFolders.length; i++)
    {
      configFiles[i] = PresetStrings.listFiles(PresetStrings.join(presetSoundSetsFolder, configFolders[i]), 21);
      entriesCount += configFiles[i].length;
    }
    
    final String presetRootFolder = PresetStrings.folderPath(folderType);
    
    // The count is taken before FileEntries is created, because FileEntries is sized up front.
    boolean isEmpty = (entriesCount == 0);
    if (isEmpty)
    {
      String[] prgs = PresetStrings.listFiles(presetRootFolder, 21);
      entriesCount += prgs.length;
      
      String[] prgFiles = PresetStrings.listFiles(presetRootFolder, folderType);
      entriesCount += prgFiles.length;
      result = new FileEntries(entriesCount);
      
      for (String folderName : prgs)
        result.addEntry(folderName, PresetStrings.join(presetRootFolder, folderName), true);
      
      for (String prgFile : prgFiles)
        result.addEntry(PresetStrings.baseName(prgFile), PresetStrings.join(presetRootFolder, prgFile), false);  
    }
    else
    {
      // The extra slot is for the "Factory Bank" row.
      result = new FileEntries(entriesCount + 1);
      
      result.addEntry("Factory Bank", presetRootFolder, true);
      
      for (int i = 0; i < configFolders.length; i++)
      {
        String initF = configFolders[i];
        String[] configFolderFiles = configFiles[i];
        String configFolderFullPath = PresetStrings.join(presetSoundSetsFolder, initF);
        
        for (String configFile : configFolderFiles)
          result.addEntry(configFile, PresetStrings.join(configFolderFullPath, configFile), true);
      }
    }
    
    return result;
  }
  
  /**
   * A flat list of the files in the type's folder, shown by base name and without folder rows.
   */
  public FileEntries loadPresetEntries()
  {
    final String presetsFolder = PresetStrings.folderPath(folderType); 
    final String[] presetFiles = PresetStrings.listFiles(presetsFolder, folderType);
    final int nFiles = presetFiles.length;
    final FileEntries result = new FileEntries(nFiles);
    for (String presetFile : presetFiles)
      result.addEntry(PresetStrings.baseName(presetFile), PresetStrings.join(presetsFolder, presetFile), false);
    return result;
  }
  
  /**
   * Counts three groups before filling them in order. These are the folders two levels below the
   * sound sets directory, then the filtered files of the type's folder, then the files at the top
   * of the sound sets directory.
   */
  public FileEntries loadPresetRootEntries()
  {
    final String presetSoundSetsFolder = StoragePaths.getSpSoundSetsDir().getAbsolutePath();
    String[] configFolders = PresetStrings.listFiles(presetSoundSetsFolder, 21);
    
    String[][] configFiles = new String[configFolders.length][];
    int entriesCount = 0;
    for (int i = 0; i < configFolders.length; i++)
    {
      configFiles[i] = PresetStrings.listFiles(PresetStrings.join(presetSoundSetsFolder, configFolders[i]), 21);
      entriesCount += configFiles[i].length;
    }
    
    String[] rootPresetFiles = PresetStrings.listFiles(presetSoundSetsFolder, folderType);
    entriesCount += rootPresetFiles.length;
    
    final String presetRootFolder = PresetStrings.folderPath(folderType); 
    final String[] presetFiles = PresetStrings.listFilesFiltered(presetRootFolder, folderType, true);
    entriesCount += presetFiles.length;
    
    final FileEntries result = new FileEntries(entriesCount);
    
    for (int i = 0; i < configFolders.length; i++)
    {
      String initF = configFolders[i];
      String[] configFolderFiles = configFiles[i];
      String configFolderFullPath = PresetStrings.join(presetSoundSetsFolder, initF);
      
      for (String configFile : configFolderFiles)
        result.addEntry(configFile, PresetStrings.join(configFolderFullPath, configFile), true);
    }
    for (String presetFile : presetFiles)
      result.addEntry(PresetStrings.baseName(presetFile), PresetStrings.join(presetRootFolder, presetFile), false);
    for (String rootPresetFile : rootPresetFiles)
      result.addEntry(PresetStrings.baseName(rootPresetFile), PresetStrings.join(presetSoundSetsFolder, rootPresetFile), false);
    
    return result;
  }
  
  /**
   * Lists the filtered subfolders of the type's folder, then every folder two levels below the
   * sample packs directory, all as folder rows.
   */
  public FileEntries loadFactoryEntries()
  {
    final String factorySamplesFolder = StoragePaths.getSamplePacksDir().getAbsolutePath();
    String[] sPacks = PresetStrings.listFiles(factorySamplesFolder, 21);
    
    String[][] instrs = new String[sPacks.length][];
    int entriesCount = 0;
    for (int i = 0; i < sPacks.length; i++)
    {
      instrs[i] = PresetStrings.listFiles(PresetStrings.join(factorySamplesFolder, sPacks[i]), 21);
      entriesCount += instrs[i].length;
    }
    
    final String factorySampleObjectsFolder = PresetStrings.folderPath(folderType);
    String[] sampleObjectFolders = PresetStrings.listFilesFiltered(factorySampleObjectsFolder, 21, true);
    entriesCount += sampleObjectFolders.length;
    
    // the "Internal" folder is only listed when enabled
    final boolean includeInternal = BuildFlags.includeInternal;
    // Lowers the capacity by one to match the single "Internal" row skipped below when the build
    // flag is off.
    if (!includeInternal)
      entriesCount -= 1;
    
    final FileEntries result = new FileEntries(entriesCount);
    
    for (String sampleObjectFolder : sampleObjectFolders)
      if (includeInternal || !"Internal".equals(sampleObjectFolder))
        result.addEntry(sampleObjectFolder, PresetStrings.join(factorySampleObjectsFolder, sampleObjectFolder), true);
    
    for (int i = 0; i < sPacks.length; i++)
    {
      String instr = sPacks[i];
      String[] cats = instrs[i];
      String catFolder = PresetStrings.join(factorySamplesFolder, instr);
      
      for (String cat : cats)
        result.addEntry(cat, PresetStrings.join(catFolder, cat), true);
    }
    
    return result;
  }
  
  /**
   * Makes one file row per loaded set: its name plus the extension of its file name, with the last
   * flag set to true.
   */
  public FileEntries loadSoundEntries()
  {
    SetInfo[] setInfos = SetInfoLoader.loadSetInfos();
    
    final FileEntries result = new FileEntries(setInfos.length);
    
    for (SetInfo setInfo : setInfos)
    {
      String name = setInfo.name + PresetStrings.extensionOf(setInfo.fileName);
      String pathName = setInfo.path;
      
      result.addFileEntry(name, pathName, false, EmbeddedSamples.isEmbedded(pathName), true);
    }
    
    return result;
  }
 
  // selects the previous (neighborSelectionMode 0) or next (1) file next to the given one and passes it to the single file callback
  public void selectNeighbor(String initialFilePath, int neighborSelectionMode)
  {
    // Only open and preload modes act; other modes return without calling anything.
    if ((mode == OPEN_MODE) || (mode == PRELOAD_MODE))
    {
      String filename;
      
      // Without a file, the search starts in the type's folder; for type 4 it starts in the first
      // filtered subfolder of that folder. A null filename makes the first file row count as the
      // match.
      if (initialFilePath == null)
      {
        if (folderType != 4)
          currentFolder = PresetStrings.folderPath(folderType);
        else {
          String s = PresetStrings.folderPath(folderType);
          final String[] presetBanks = PresetStrings.listFilesFiltered(s, 21, true);
          currentFolder = PresetStrings.join(s, presetBanks[0]);
        }
        filename = null;
      }
      else {
        currentFolder = PresetStrings.parentOf(initialFilePath);
        // Matches names the way listEntries shows them: base names for most types, and base name
        // plus extension for the types whose rows keep the extension.
        if ((folderType != 4) && (folderType != 5) && (folderType != 15) && (folderType != 17) && (folderType != 22) && (folderType != 23))
        {
          filename = PresetStrings.baseName(initialFilePath);
          initialFileName = filename;
        }
        else
        {
          filename = PresetStrings.baseName(initialFilePath) + PresetStrings.extensionOf(initialFilePath);
          initialFileName = filename;
        }
      }
      // ignoreUpEntry leaves ".." out, so index steps move only between real folder and file rows.
      FileEntries entries = listEntries(true);
      int fileCount = entries.count;
      String[] fileList = entries.names;
      boolean[] folderMask = entries.folderFlags;
      
      for (int i = 0; i < fileCount; i++)
      {
        // Stops at the first file row that matches; with filename null, that is the first file row
        // in the list.
        if (!folderMask[i] && (filename == null || fileList[i].equals(filename)))
        {
          if (neighborSelectionMode == 0)
          {
            // without a given file, wrap to the last item
            int previous = (filename == null) ? fileCount - 1 : i - 1;
            // For example, with files at indices 2 to 5 and the current file at 2, index 1 is a
            // folder. The loop below then wraps to the last file other than the current one, which
            // is 5.
            if (previous >= 0 && !folderMask[previous])
            {
              singleFileCallback.onFileChosen(entries.paths[previous]);
              return;
            }
            // If the current file is the only file, no row qualifies and the method returns
            // without calling the callback.
            for (int j = fileCount - 1; j >= 0; j--)
            {
              if (!folderMask[j] && !fileList[j].equals(filename))
              {
                singleFileCallback.onFileChosen(entries.paths[j]);
                return;
              }
            }
            return;
          }
          if (neighborSelectionMode == 1)
          {
            // With a given file this steps to the next row; without one, i already points at the
            // first file. For example, with files at 2 to 5 and the current file at 5, index 6 is
            // out of range, so the loop below wraps to 2.
            if (filename != null)
              i = i + 1;
            if (i < fileCount && !folderMask[i])
            {
              singleFileCallback.onFileChosen(entries.paths[i]);
              return;
            }
            // A null filename matches no row in equals, so any file qualifies here.
            for (int j = 0; j < fileCount; j++)
            {
              if (!folderMask[j] && !fileList[j].equals(filename))
              {
                singleFileCallback.onFileChosen(entries.paths[j]);
                return;
              }
            }
            return;
          }
        }
      }
      // Reached when no file row matched, for example when the given file is missing or the folder
      // holds no files. The callback then receives null.
      singleFileCallback.onFileChosen(null);
    }
  }
}
