package unnamed;

import android.content.res.AssetManager;
import java.io.IOException;
import java.io.InputStream;

/**
 * FileResources over the app's assets and the file system. A path "folder:name" names the file
 * name in the asset folder folder, so "initsynthpresets:/Init Sound" resolves to
 * "assets:initsynthpresets/Init Sound"; any other path is a file path.
 */
public class AssetFileResources extends FileResources {
    public AssetManager assets;

    public AssetFileResources(AssetManager assets) {
        this.assets = assets;
    }

    @Override
    public InputStream openAssetStream(String path) throws IOException {
        return assets.open(path);
    }

    @Override
    public String[] listAssets(String path) throws IOException {
        return assets.list(path);
    }

    @Override
    public String resolvePath(String path) {
        int colon = path.indexOf(':');
        if (colon <= 0 || path.startsWith("assets:") || path.indexOf('/') >= 0 && path.indexOf('/') < colon) {
            return path;
        }
        String rest = path.substring(colon + 1);
        while (rest.startsWith("/")) {
            rest = rest.substring(1);
        }
        return "assets:" + path.substring(0, colon) + (rest.isEmpty() ? "" : "/" + rest);
    }
}
