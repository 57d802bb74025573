/*
 * Serves the files under ProgressModel.dataDir through the Storage Access Framework as a single
 * root whose document ids are absolute paths. Every query and open turns an id back into a File
 * through fileOf, so all entry points share its one check. That check canonicalizes the path and
 * refuses anything outside the data folder or not on disk. Rows come from addRow, with a MIME type
 * guessed from the extension and no document flags set.
 */
package com.jalvilix.gstompercommon;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import unnamed.ProgressModel;
import unnamed.StoragePaths;

/**
 * The app's folders as documents (authority: the package name plus ".docs"), so pickers, file
 * managers and the apps a file is shared with can open them. A document's id is its absolute path.
 */
public class AbsDocumentProvider extends DocumentsProvider {
	public static final String[] ROOT_COLUMNS = {Root.COLUMN_ROOT_ID, Root.COLUMN_FLAGS, Root.COLUMN_TITLE, Root.COLUMN_DOCUMENT_ID};
	public static final String[] DOCUMENT_COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
			Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED};

	public static String getDocumentId (String path)
	{
		// getAbsolutePath does not resolve ".." or links; fileOf canonicalizes the id when it
		// comes back.
		return new File (path).getAbsolutePath ();
	}

	@Override
	public boolean onCreate ()
	{
		// Initializes the storage paths only when dataDir is still unset, as when the provider
		// starts before the app's own code; every query below reads dataDir.
		if (ProgressModel.dataDir == null) {
			StoragePaths.initialize (getContext ().getPackageName ());
		}
		return true;
	}

	@Override
	public Cursor queryRoots (String[] projection)
	{
		MatrixCursor roots = new MatrixCursor (projection != null ? projection : ROOT_COLUMNS);
		File dir = ProgressModel.dataDir;
		// One root with a fixed id; FLAG_SUPPORTS_IS_CHILD makes the framework ask isChildDocument
		// when it checks access to documents under a granted tree.
		roots.newRow ().add (Root.COLUMN_ROOT_ID, "data").add (Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_IS_CHILD)
			.add (Root.COLUMN_TITLE, dir.getName ()).add (Root.COLUMN_DOCUMENT_ID, getDocumentId (dir.getPath ()));
		return roots;
	}

	@Override
	public Cursor queryDocument (String documentId, String[] projection) throws FileNotFoundException
	{
		MatrixCursor result = new MatrixCursor (projection != null ? projection : DOCUMENT_COLUMNS);
		addRow (result, fileOf (documentId));
		return result;
	}

	@Override
	public Cursor queryChildDocuments (String parentId, String[] projection, String sortOrder) throws FileNotFoundException
	{
		MatrixCursor result = new MatrixCursor (projection != null ? projection : DOCUMENT_COLUMNS);
		// listFiles returns null for a non-directory or an I/O error; the null check then yields
		// an empty cursor instead of failing.
		File[] children = fileOf (parentId).listFiles ();
		if (children != null) {
			for (File child : children) {
				addRow (result, child);
			}
		}
		return result;
	}

	@Override
	public ParcelFileDescriptor openDocument (String documentId, String mode, CancellationSignal signal) throws FileNotFoundException
	{
		// parseMode maps the client's mode string, for example "r" to read-only and "rw" to
		// read-write, and throws IllegalArgumentException for an unknown one.
		return ParcelFileDescriptor.open (fileOf (documentId), ParcelFileDescriptor.parseMode (mode));
	}

	@Override
	public boolean isChildDocument (String parentId, String documentId)
	{
		try {
			// The trailing "/" keeps a sibling such as /a/bc from counting as a child of /a/b, and
			// keeps a document from counting as its own child.
			return fileOf (documentId).getCanonicalPath ().startsWith (new File (parentId).getCanonicalPath () + "/");
		} catch (IOException e) {
			return false;
		}
	}

	/** The file of a document: only files inside the app's data folder are served. */
	public static File fileOf (String documentId) throws FileNotFoundException
	{
		File file = new File (documentId);
		File dir = ProgressModel.dataDir;
		String path, dirPath;
		try {
			path = file.getCanonicalPath ();
			dirPath = dir == null ? null : dir.getCanonicalPath ();
		} catch (IOException e) {
			throw new FileNotFoundException (documentId);
		}
		// Adding "/" on both sides accepts the data folder itself and everything below it. For
		// example, with dataDir /x/data, the id /x/data/../other canonicalizes to /x/other, and
		// "/x/other/" does not start with "/x/data/", so it is refused.
		if (dirPath == null || !(path + "/").startsWith (dirPath + "/") || !file.exists ()) {
			throw new FileNotFoundException (documentId);
		}
		return file;
	}

	public static void addRow (MatrixCursor cursor, File file)
	{
		String mime;
		if (file.isDirectory ()) {
			mime = Document.MIME_TYPE_DIR;
		} else {
			// The extension comes from the name alone; an unknown or missing one falls back to
			// application/octet-stream.
			String type = MimeTypeMap.getSingleton ().getMimeTypeFromExtension (MimeTypeMap.getFileExtensionFromUrl (file.getName ()));
			mime = type != null ? type : "application/octet-stream";
		}
		cursor.newRow ().add (Document.COLUMN_DOCUMENT_ID, getDocumentId (file.getPath ()))
			.add (Document.COLUMN_DISPLAY_NAME, file.getName ()).add (Document.COLUMN_MIME_TYPE, mime)
			.add (Document.COLUMN_FLAGS, 0).add (Document.COLUMN_SIZE, file.length ())
			.add (Document.COLUMN_LAST_MODIFIED, file.lastModified ());
	}
}
