/*
 * Reads, lists, sizes and copies resources addressed by path strings, sending each path through
 * resolvePath first. A resolved path that starts with "assets:" loses those seven characters and
 * goes to the subclass's openAssetStream or listAssets; any other path is treated as a file on
 * disk. Opened inputs come back as buffered DataInputStreams, and outputs from openOutput as
 * buffered DataOutputStreams. Most IOExceptions surface as RuntimeExceptions, but getResourceSize,
 * isMissing and openOutput turn failure into 0, true or null, and copyFile logs copy errors
 * through AppLog.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class FileResources {
    public FileResources() {
    }

    public String[] listResources(String path) {
        try {
            path = this.resolvePath(path);
            // Example: a resolved "assets:sounds/kick.wav" reaches listAssets as
            // "sounds/kick.wav", while "/data/x" goes to listFiles unchanged.
            return path.startsWith("assets:") ? this.listAssets(path.substring(7)) : listFiles(path);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public DataInputStream open(String path) {
        try {
            path = this.resolvePath(path);
            InputStream inStream = path.startsWith("assets:") ? this.openAssetStream(path.substring(7)) : openFile(path);
            // The returned stream wraps inStream, so closing it also closes the underlying file or
            // asset stream.
            return new DataInputStream(new BufferedInputStream(inStream));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static InputStream openFile(String path) throws FileNotFoundException {
        File file = new File(path);
        return new FileInputStream(file);
    }

    public static byte[] readAllBytes(InputStream inputStream) {
        try {
            // The array is sized once from available() at entry, so the result holds exactly that
            // many bytes; a stream reporting 0 yields an empty array without any read.
            int size = inputStream.available();
            byte[] bytes = new byte[size];

            int readBytes;
            int offset;
            // Stops when size bytes have been read or when the stream reports end (-1). A short
            // read throws, and the stream is closed in every case.
            for(offset = 0; offset < size && (readBytes = inputStream.read(bytes, offset, size - offset)) >= 0; offset += readBytes) {}

            if (offset < size) {
                throw new IOException("Could not completely read inputStream.");
            } else {
                return bytes;
            }
        } catch (IOException e) {
            throw new RuntimeException("ERROR: Could not load bytes from inStream.", e);
        } finally {
            try {
                // A failure while closing is ignored, so it cannot replace the returned bytes or
                // the exception already being thrown.
                inputStream.close();
            } catch (IOException e) {
            }
        }
    }

    public byte[] readBytes(String path) {
        // The stream from open is closed by readAllBytes.
        InputStream inStream = this.open(path);
        return readAllBytes(inStream);
    }

    public long getResourceSize(String path) {
        InputStream inStream = null;

        long resourceSize;
        try {
            inStream = this.open(path);
            // The size is what the opened buffered stream reports as available; any failure,
            // including the RuntimeException that open throws for a path it cannot open, gives 0.
            resourceSize = inStream.available();
        } catch (Exception e) {
            return 0L;
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                }
            }

        }

        return resourceSize;
    }

    // True when the resource cannot be opened as a stream, as for an asset directory.
    public boolean isMissing(String path) {
        InputStream inStream = null;

        try {
            inStream = this.open(path);
            // open returns a stream or throws, never null, so only a thrown exception leaves
            // inStream null.
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            // opening failed, so the stream stays null
        }

        return inStream == null;
    }

    public static void writeBytes(byte[] bytes, String path) {
        try {
            // With append false an existing file is truncated, and openOutput returns null instead
            // of throwing when the file cannot be created.
            OutputStream outStream = openOutput(path, false);
            if (outStream == null) {
                throw new IOException("Could not open '" + path + "' for writing.");
            }
            try {
                outStream.write(bytes, 0, bytes.length);
            } finally {
                // Closing the DataOutputStream flushes its buffer, so the bytes reach the file
                // only here.
                outStream.close();
            }
        } catch (IOException e) {
            throw new RuntimeException("ERROR: Could not write bytes to outStream.", e);
        }
    }

    /**
     * Copies in 16384-byte chunks. The first read returning 0 or -1 ends the copy, and both
     * streams are closed on every exit.
     */
    public static void copyStreamToFile(InputStream inStream, String path) {
        try {
            OutputStream outStream = openOutput(path, false);
            if (outStream == null) {
                inStream.close();
                throw new IOException("Could not open '" + path + "' for writing.");
            }
            byte[] buffer = new byte[16384];

            try {
                while(true) {
                    int bytesRead;
                    if ((bytesRead = inStream.read(buffer)) <= 0) {
                        return;
                    }

                    outStream.write(buffer, 0, bytesRead);
                }
            } finally {
                try {
                    inStream.close();
                } finally {
                    outStream.close();
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("ERROR: Could not write inStream to outStream.", e);
        }
    }

    public static DataOutputStream openOutput(String filename, boolean append) {
        File file = new File(filename);

        FileOutputStream fos;
        try {
            fos = new FileOutputStream(file, append);
        } catch (FileNotFoundException e) {
            AppLog.error("Unable to create/access file for writing: '", filename, "'.");
            // Callers must check for null: writeBytes and copyStreamToFile turn it into an
            // exception, while copyFile returns quietly.
            return null;
        }

        return new DataOutputStream(new BufferedOutputStream(fos));
    }

    public abstract InputStream openAssetStream(String path) throws IOException;

    public abstract String[] listAssets(String path) throws IOException;

    public abstract String resolvePath(String path);

    public String getRelativePath(String path) {
        String resolvedPath = this.resolvePath(path);
        // Example: if resolvePath yields "assets:img/a.png" the result is "img/a.png"; a non-asset
        // path is returned in its resolved form.
        return resolvedPath.startsWith("assets:") ? resolvedPath.substring(7) : resolvedPath;
    }

    public void copyFile(String sourcePath, String targetPath) {
        // For asset paths a source that cannot be opened counts as a directory; for file paths
        // File.isDirectory decides. In both cases the copy is refused with a log entry.
        boolean isDirectory = sourcePath.startsWith("assets:") ? this.isMissing(sourcePath) : (new File(sourcePath)).isDirectory();
        if (isDirectory) {
            AppLog.error("ERROR: '", sourcePath, "' is a directory! Use copyResource instead!");
        } else {
            // A source that fails to open throws a RuntimeException from open, unlike the read and
            // write failures below, which are only logged.
            InputStream inStream = this.open(sourcePath);
            OutputStream outStream = openOutput(targetPath, false);
            if (outStream == null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                }
                return;
            }

            try {
                byte[] buffer = new byte[16384];

                int bytesRead;
                while((bytesRead = inStream.read(buffer)) > 0) {
                    outStream.write(buffer, 0, bytesRead);
                }

            } catch (IOException e) {
                // A copy failure is reported, not thrown.
                AppLog.error("ERROR: Could not copy FileResource '", sourcePath, "' to '", targetPath, "'!", e);
            } finally {
                try {
                    inStream.close();
                    outStream.close();
                } catch (IOException e) {
                }
            }

        }
    }

    public static String[] listFiles(String path) {
        File f = new File(path);
        // File.list returns null when the path is not a directory or cannot be read, and that null
        // passes straight to callers such as listResources.
        String[] result = f.list();

        return result;
    }

}
