package t3.utils;

import org.eclipse.swt.graphics.Color;

/**
 * Colour arithmetic.
 */
public class Colours {

    /**
     * @param factor 0 keeps the colour, 1 gives white
     * @return the colour moved towards white by the factor
     */
    public static Color brighter(Color color, float factor) {
        return new Color(lighten(color.getRed(), factor), lighten(color.getGreen(), factor),
                lighten(color.getBlue(), factor));
    }

    private static int lighten(int c, float factor) {
        // E.g. c=100, factor 0.5: 100 + 155*0.5 = 177.5, rounded to 178. min caps factors above 1
        // at 255.
        return Math.min(255, Math.round(c + (255 - c) * factor));
    }
}
