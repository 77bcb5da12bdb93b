/*
 * A text view that shows a string containing slash-prefixed face codes, emitting plain stretches
 * as text and each recognised code as an inline image made from an HTML img tag. The scan follows
 * the same steps as the edit field's reDraw, but the code characters are replaced by the image
 * rather than kept under a span.
 */
package org.zalrefen.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

import org.zalrefen.utils.AvcFaces;

public class ViEIconTextView extends TextView {

    public ViEIconTextView(Context context) {
        super(context);
    }

    public ViEIconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViEIconTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * The img source is a drawable resource id written in decimal, so parseInt turns it back into
     * an id; a non-numeric source would throw NumberFormatException.
     */
    Html.ImageGetter imageGetter = new Html.ImageGetter() {
        public Drawable getDrawable(String source) {
            int rid = Integer.parseInt(source);
            Drawable d = getResources().getDrawable(rid);
            d.setBounds(0, 0, 24, 24);
            return d;
        }
    };

    // Shows the text with face codes replaced by images
    public void setIconText(String text) {
        // Clearing first makes each call replace the previous content instead of adding to it.
        setText("");
        int len = text.length();
        int start = 0;
        int pos = text.indexOf("/");
        if (pos < 0) {
            append(text);
        } else {
            String txt = text.substring(0, pos);
            while (pos >= 0 && pos < len) {
                ViEIconTextView.this.append(txt);
                start = pos;
                int i = pos + 1;
                for (; i <= len; i++) {
                    String istr = text.substring(start, i);
                    int faceIndex = AvcFaces.getFace(istr);
                    if (faceIndex >= 0) {
                        // Only the image is appended; the code characters themselves do not end up
                        // in the view's text.
                        ViEIconTextView.this.append(Html.fromHtml(
                                "<img src='" + AvcFaces.getFace(faceIndex) + "'/>", imageGetter,
                                null));
                        if (i == len) {
                            return;
                        }
                        break;
                    }
                    int hidx = istr.lastIndexOf("/");
                    // Another slash inside the candidate means no code starts here, so the text up
                    // to that slash is shown unchanged.
                    if (hidx > 0) {
                        i--;
                        ViEIconTextView.this.append(text.substring(start, i));
                        break;
                    }
                }
                if (i >= len) {
                    ViEIconTextView.this.append(text.substring(start));
                    pos = -1;
                } else {
                    pos = text.indexOf("/", i);
                    if (pos > 0) {
                        txt = text.substring(i, pos);
                        continue;
                    }
                    ViEIconTextView.this.append(text.substring(i));
                }
            }
        }
    }

}
