package t3.utils.docsview;

import org.eclipse.swt.graphics.Image;

import t3.utils.document.FieldType;
import t3.utils.gui.ImageSource;

/**
 * The icons of the field types.
 */
public class TypeIconTreeLabelProvider {

    /**
     * @return the icon at "/t3/utils/fc/16x16/type_&lt;type name&gt;.png" (a blank placeholder where there is
     *         no art)
     */
    public static Image getImage(FieldType type) {
        // Uses the lower-case constant name, not the display name, so NUMBER_LONG gives
        // type_number_long.png.
        return ImageSource.getImage("/t3/utils/fc/16x16/type_" + type.name().toLowerCase() + ".png");
    }
}
