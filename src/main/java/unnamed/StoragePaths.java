/*
 * Resolves and creates the app's folders on external storage. initialize must run first: it stores
 * the root and data directories in ProgressModel, and every getter builds its path from the data
 * directory. Per-project folders live under temp/<projectTempId>. In the audio-editor folder,
 * numbered files 0, 1, 2 and so on, with optional .mrk markers, are scanned in order by the naming
 * helpers, which stop at the first gap. The directory helpers create missing folders, check again
 * once after 200 ms, and replace a plain file that has the same name.
 */
package unnamed;

import java.io.File;

public abstract class StoragePaths {
	// root dir
	public static File getRootDir() {
		// Returns null after logging an error when initialize has not yet set the root.
		File result = ProgressModel.rootDir;
		if (result == null) {
			AppLog.error("Error: The rootDir is not defined!");
			return null;
		}
		return result;
	}
	
	// data dir
	public static File getDataDir() {
		File result = ProgressModel.dataDir;
		if (result == null) {
			AppLog.error("Error: The dataDir is not defined!");
			return null;
		}
	
		// A failed mkdirs is not final: after a 200 ms pause the folder is checked again, and
		// StorageException is thrown only if it is still missing.
		if (!result.exists()) {
			if (!result.mkdirs()) {
				BackgroundTasks.sleep(200L);
				if (!result.exists()) {
					throw new StorageException("ERROR: could not create dataDir '" + result.getAbsolutePath() + "'");
				}
			}
		}
		else {
			if (!result.isDirectory()) {
				// A plain file in the way is deleted and the lookup starts over; if it cannot be
				// deleted, the caller gets null.
				if (result.delete()) {
					return StoragePaths.getDataDir();
				}
				else {
					AppLog.error("Error: There is a file with the dataDirName which cannot be deleted!");
					return null;
				}
			}
		}
	
		return result;
	}

	/**
	 * Sets up the folder tree on external storage: the app's folder is named after the last part
	 * of its package name.
	 */
	public static void initialize(String packageName) {
		ProgressModel.rootDir = android.os.Environment.getExternalStorageDirectory();
		// The folder name is the text after the last dot, so a.b.drums gives drums. A name without
		// dots is used whole, because lastIndexOf returns -1.
		ProgressModel.dataDir = new File(ProgressModel.rootDir, packageName.substring(packageName.lastIndexOf('.') + 1));
		// Called only for its side effect of creating the data directory now.
		getDataDir();
	}

	// where live recordings are captured before they become samples
	public static File getRecordingDir(String projectTempId) {
		return getOrCreateDir(projectTempId, "recording");
	}

	public static File getTempRoot() {
		return getSubDir("temp");
	}

	public static File getTempDir(String tempId) {
		return getSubDir("temp/" + tempId);
	}

	public static File getSubDir(String subDir) {
		// Nested names such as temp/<id> are created in one mkdirs call, with the same retry and
		// replace-file rules as getDataDir.
		File result = new File(getDataDir().getAbsolutePath() + "/" + subDir);
		if (!result.exists()) {
			if (!result.mkdirs()) {
				BackgroundTasks.sleep(200L);
				if (!result.exists()) {
					throw new StorageException("ERROR: could not create " + subDir);
				}
			}
		}
		else {
			if (!result.isDirectory()) {
				if (result.delete()) {
					return getSubDir(subDir);
				}
				else {
					AppLog.error("Error: There is a file named '", subDir, "' which cannot be deleted!");
					return null;
				}
			}
		}

		return result;
	}

	public static File getUserSamplesDir() {
		File userSamples = getSubDir("usersamples");
		// The .nomedia marker tells Android media scanning to skip this folder; getSamplePacksDir
		// adds one too.
		createNoMediaFile(userSamples);
		return userSamples;
	}

	public static File getAudioEditorDir(String projectTempId) {
		return getOrCreateDir(projectTempId, "audioeditor");
	}

	public static File getSamplePacksDir() {
		File samplePacksDir = getSubDir("samplepacks");
		createNoMediaFile(samplePacksDir);
		// The app's own sample folder; the factory list leaves it out unless
		// BuildFlags.includeInternal (FileBrowserDialog.loadFactoryEntries counts on it).
		new File(samplePacksDir, "Internal").mkdir();
		return samplePacksDir;
	}

	public static File getGprdProjectsDir() {
		return getSubDir("gprdprojects");
	}

	public static File getExportDir() {
		return getSubDir("export");
	}

	public static File getMidiExportDir() {
		return getSubDir("midiexport");
	}

	public static File getSoundSetsDir() {
		return getSubDir("soundsets");
	}

	public static File getSpSoundSetsDir() {
		return getSubDir("spsoundsets");
	}

	public static File getAutosaveDir(String projectTempId) {
		return getOrCreateDir(projectTempId, "autosave");
	}

	public static void deleteOrigMarker(String projectTempId) {
		// Removes the numbered markers and files from index 0 up first, then the orig.mrk marker.
		deleteNumberedMarkers(projectTempId, 0);
		String origPath = getAudioEditorDir(projectTempId).getAbsolutePath() + "/" + "orig.mrk";
		File origMrk = new File(origPath);
		if (origMrk.exists()) {
			FileOps.delete(origPath, false);
		}
	}

	// deletes the numbered markers and files starting at the given index
	public static void deleteNumberedMarkers(String projectTempId, int nameStartIndex) {
		String soloFolder = getAudioEditorDir(projectTempId).getAbsolutePath() + "/";
		String fileExt = PresetStrings.extension(16);
		int index = nameStartIndex;
		for (;;) {
			// An index's marker is removed before its numbered file is checked, so the index that
			// ends the loop still loses its marker. With 0, 1 and 2 present and start 1, this
			// deletes 1 and 2 with their markers, then 3.mrk if it exists.
			String mrkPath = soloFolder + String.valueOf(index) + ".mrk";
			File mrkFile = new File(mrkPath);
			if (mrkFile.exists()) {
				FileOps.delete(mrkPath, false);
			}
			String numberedPath = soloFolder + String.valueOf(index) + fileExt;
			File numberedFile = new File(numberedPath);
			// The first missing numbered file ends the scan, so a gap stops it even when higher
			// numbers exist.
			if (!numberedFile.exists()) { return; }
			FileOps.delete(numberedPath, false);
			index++;
		}
	}

	public static void createNoMediaFile(File path) {
		String mediaFile = path.getAbsolutePath() + "/" + ".nomedia";
		File check = new File(mediaFile);
		if (!check.exists()) {
			try {
				check.createNewFile();
			} catch (Exception e) {
				// ignored, the folder works without the marker file
			}
		}
	}

	public static File getSpSynthPresetsDir() {
		return getSubDir("spsynthpresets");
	}

	public static File getOrCreateDir(String projectTempId, String name) {
		File tempRoot = getTempDir(projectTempId);
		// The path is temp/<projectTempId>/<name> under the data directory, and getTempDir creates
		// the project folder first.
		String dirPath = tempRoot.getAbsolutePath() + "/" + name;
		File dirFile = new File(dirPath);
		if (!dirFile.exists()) {
			if (!dirFile.mkdirs()) {
				BackgroundTasks.sleep(200L);
				if (!dirFile.exists()) {
					throw new StorageException("ERROR: could not create temp: " + name);
				}
			}
		}
		else {
			if (!dirFile.isDirectory()) {
				if (dirFile.delete()) {
					return getOrCreateDir(projectTempId, name);
				}
				else {
					AppLog.error("Error: There is a file named temp:'", name, "' which cannot be deleted!");
					return null;
				}
			}
		}

		return dirFile;
	}

	public static File getPatternSetsDir() {
		return getSubDir("patternsets");
	}

	public static void deleteExcept(String projectTempId, String exception1, String exception2) {
		File dirFile = getAudioEditorDir(projectTempId);
		File[] fileList = dirFile.listFiles();
		int numFiles = fileList.length;
		int i = 0;
		while (i < numFiles) {
			String absolutePath = fileList[i].getAbsolutePath();
			// Entries are compared by absolute path, and a null exception matches nothing, so with
			// both null every entry is deleted.
			if (((exception1 == null) || !absolutePath.equals(exception1))
					&& ((exception2 == null) || (!absolutePath.equals(exception2)))) {
				FileOps.delete(absolutePath, false);
			}
			i++;
		}
	}

	public static void deleteAutosaves(String projectTempId) {
		File dirFile = getAutosaveDir(projectTempId);
		File[] fileList = dirFile.listFiles();
		int numFiles = fileList.length;
		int i = 0;
		while (i < numFiles) {
			FileOps.delete(fileList[i].getAbsolutePath(), true);
			i++;
		}
	}

	public static File getMidiSettingsDir() {
		return getSubDir("midisettings");
	}

	// deletes everything in the temp dir except the autosave dir
	public static void deleteTempExceptAutosave(String projectTempId) {
		File tempDir = getTempDir(projectTempId);
		// Resolving the autosave path also creates that folder if it is missing, so the folder
		// always exists to be skipped.
		String autosaveDirPath = getAutosaveDir(projectTempId).getAbsolutePath();

		File[] fileList = tempDir.listFiles();
		int numFiles = fileList.length;
		int i = 0;
		while (i < numFiles) {
			String absolutePath = fileList[i].getAbsolutePath();
			if (!absolutePath.equals(autosaveDirPath)) {
				FileOps.delete(absolutePath, true);
			}
			i++;
		}
	}

	public static File getPatternsDir() {
		return getSubDir("patterns");
	}

	public static File getRhythmPatternsDir() {
		return getSubDir("rhythmpatterns");
	}

	public static File getSynthPresetsDir() {
		return getSubDir("synthpresets");
	}

	public static File getGprdScenesDir() {
		return getSubDir("gprdscenes");
	}

	public static File getSynthPatternsDir() {
		return getSubDir("synthpatterns");
	}

	// returns the first unused numbered path; markers after the given path are deleted on the way
	public static String uniqueFileName(String projectTempId, String path) {
		String soloFolder = getAudioEditorDir(projectTempId).getAbsolutePath() + "/";

		int index = 0;
		String checkPath;
		String fileExt = PresetStrings.extension(16);
		for (;;) {
			checkPath = soloFolder + String.valueOf(index) + fileExt;
			File checkFile = new File(checkPath);
			if (!checkFile.exists()) {
				return checkPath;
			}
			// Deleting from index + 1 frees the next index. With 0, 1 and 2 present and path
			// naming 0, files 1 and 2 are removed and the path for 1 is returned.
			if (path.equals(checkPath)) {
				deleteNumberedMarkers(projectTempId, index + 1);
			}
			index++;
		}
	}

	public static File createUniqueDir(String projectTempId) {
		String tempFolder = getTempDir(projectTempId).getAbsolutePath() + "/";

		int index = 0;
		for (;;) {
			String checkPath = tempFolder + String.valueOf(index);
			File checkFile = new File(checkPath);
			// The first free number becomes the new folder, so with 0 and 1 taken the result is
			// temp/<id>/2.
			if (!checkFile.exists()) {
				checkFile.mkdir();
				return checkFile;
			}
			index++;
		}
	}

	// returns the numbered path before the given one, or the original path for index 0
	public static String previousFileName(String projectTempId, String name, String origPath) {
		// The original path has no predecessor.
		if (name.equals(origPath)) { return null; }

		String soloFolder = getAudioEditorDir(projectTempId).getAbsolutePath() + "/";

		int index = 0;
		String checkPath;
		String fileExt = PresetStrings.extension(16);
		for (;;) {
			checkPath = soloFolder + String.valueOf(index) + fileExt;
			File checkFile = new File(checkPath);
			if (!checkFile.exists()) {
				return null;
			}
			if (name.equals(checkPath)) {
				// With 0, 1 and 2 present, name 2 gives the path for 1, name 0 gives origPath, and
				// a name not in the run gives null at the first gap.
				if (index == 0) { return origPath; }
				index--;
				return soloFolder + String.valueOf(index) + fileExt;
			}
			index++;
		}
	}

	// returns the numbered path after the given one, or the first one for the original path
	public static String findUnusedName(String projectTempId, String name, String origPath) {
		int i = 0;
		int dropAtIndex = -1;
		String checkPath;
		String soloFolder = getAudioEditorDir(projectTempId).getAbsolutePath() + "/";
		String fileExt = PresetStrings.extension(16);
		for (;;) {
			checkPath = soloFolder + String.valueOf(i) + fileExt;
			File checkFile = new File(checkPath);
			if (!checkFile.exists()) {
				return null;
			}
			// Index 0 handles the original path, whose successor is the first numbered file.
			// dropAtIndex records where name was found, so the next existing index is returned.
			// With 0 and 1 present, name 0 gives the path for 1, and name 1 gives null at the gap
			// at 2.
			if (i == 0) {
				if (name.equals(origPath)) {
					return checkPath;
				}
				else if (name.equals(checkPath)) {
					dropAtIndex = 0;
				}
			}
			else {
				if (dropAtIndex >= 0) {
					return checkPath;
				}
				if (name.equals(checkPath)) {
					dropAtIndex = i;
				}
			}

			i++;
		}
	}

}
