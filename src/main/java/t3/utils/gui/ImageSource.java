package t3.utils.gui;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Images loaded from the class path, each loaded once and kept for the life of the display.
 */
public class ImageSource {

    /** The blank image shown for a path without art. */
    static final String PLACEHOLDER = "/t3/utils/fc/16x16/blank.png";

    /**
     * Keyed by resource path. The map is plain, so every access must stay inside the synchronized
     * getImage.
     */
    private static final Map<String, Image> cache = new HashMap<>();

    /**
     * @param classpath absolute resource path, e.g. "/t3/utils/fc/16x16/bullet_delete.png"
     * @return the image, or the blank placeholder when there is no such resource
     */
    public static synchronized Image getImage(String classpath) {
        Image image = cache.get(classpath);
        // A disposed image is loaded again and replaces its entry.
        if (image == null || image.isDisposed()) {
            try (InputStream in = ImageSource.class.getResourceAsStream(classpath)) {
                if (in == null) {
                    // Without this check a missing placeholder would recurse forever; it gives
                    // null instead.
                    return PLACEHOLDER.equals(classpath) ? null : getImage(PLACEHOLDER);
                }
                image = new Image(Display.getDefault(), in);
            } catch (IOException e) {
                // A failed read caches nothing, so the next call tries again.
                return null;
            }
            cache.put(classpath, image);
        }
        return image;
    }
}
