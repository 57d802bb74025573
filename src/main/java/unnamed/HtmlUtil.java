/*
 * Converts an HTML string into styled text using the platform Html parser.
 */
package unnamed;

import android.text.Html;

public abstract class HtmlUtil
{
    public static CharSequence fromHtml(String source)
    {
        return Html.fromHtml(source, 0);
    }
}
