/*
 * An edit field whose text holds slash-prefixed face codes, shown as small image spans over the
 * code characters. Delete removes a whole code at once. Every key release rebuilds the spans
 * through reDraw while keeping the cursor. insertIcon appends one code with its image at the end.
 */
package org.zalrefen.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import org.zalrefen.utils.AvcFaces;

public class ViEIconEditText extends EditText {

    public ViEIconEditText(Context context) {
        super(context);
    }

    public ViEIconEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the delete key is handled here; all other keys go to the framework.
        boolean ret = true;
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            String str = getText().toString();
            int start = Math.min(getSelectionStart(), getSelectionEnd());
            int end = Math.max(getSelectionStart(), getSelectionEnd());
            // end <= 0 means the cursor sits at the very start with nothing selected, so the
            // framework handles it.
            if (end <= 0) {
                ret = super.onKeyDown(keyCode, event);
            } else if (start < end) {
                // A selection is removed as one range and the cursor placed where it began.
                setText(str.substring(0, start) + str.substring(end));
                setSelection(start);
            } else {
                // With a bare cursor, the last slash before it marks where a code could start. For
                // example, if "/ab" is a code with the slash at 4 and the cursor at 7,
                // substring(4,7) matches, characters 4 to 6 are cut and the cursor moves to 4.
                int pos = str.lastIndexOf("/", end - 1);
                boolean ischange = false;
                if (pos >= 0) {
                    int faceIndex = AvcFaces.getFace(str.substring(pos, end));
                    if (faceIndex >= 0) {
                        setText(str.substring(0, pos) + str.substring(end));
                        setSelection(pos);
                        ischange = true;
                    }
                }
                if (!ischange) {
                    // No code ends at the cursor, so only the single character before it is
                    // removed.
                    setText(str.substring(0, end - 1) + str.substring(end));
                    setSelection(end - 1);
                }
            }
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The selection is saved first because reDraw replaces the whole text and the cursor would
        // otherwise be lost.
        int start = getSelectionStart();
        int end = getSelectionEnd();
        reDraw();
        setSelection(start, end);
        return super.onKeyUp(keyCode, event);
    }

    public void insertIcon(int faceIndex) {
        String str = AvcFaces.getFaceStr(faceIndex);
        // getFace with an index yields the drawable resource for that code, drawn at a fixed 24 by
        // 24 size.
        Drawable dw = getResources().getDrawable(AvcFaces.getFace(faceIndex));
        dw.setBounds(0, 0, 24, 24);
        SpannableString ss = new SpannableString(str);
        // The span covers the whole code text, so the characters stay in the field while the image
        // is drawn in their place.
        ss.setSpan(new ImageSpan(dw, ImageSpan.ALIGN_BASELINE), 0, str.length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        this.append(ss);
    }

    // Rebuilds the text, turning face codes into image spans
    public void reDraw() {
        // The plain string is read before setText(null) clears the field, then the pieces are
        // appended back in order.
        String str = getText().toString();
        setText(null);
        int len = str.length();
        int start = 0;
        int pos = str.indexOf("/");
        if (pos < 0) {
            append(str);
        } else {
            String txt = str.substring(0, pos);
            // From each slash the candidate grows one character at a time until it matches a code,
            // or until it reaches another slash. In that case the text before the new slash is
            // emitted unchanged and scanning restarts at it. For example, with only "/ab" a code,
            // "hi/ab/x" gives "hi", a span for "/ab", then "/x" as plain text.
            while (pos >= 0 && pos < len) {
                append(txt);
                start = pos;
                int i = pos + 1;
                for (; i <= len; i++) {
                    String istr = str.substring(start, i);
                    int faceIndex = AvcFaces.getFace(istr);
                    if (faceIndex >= 0) {
                        SpannableString ss = new SpannableString(istr);
                        Drawable dw = getResources().getDrawable(
                                AvcFaces.getFace(faceIndex));
                        dw.setBounds(0, 0, 24, 24);
                        ss.setSpan(new ImageSpan(dw, ImageSpan.ALIGN_BASELINE), 0, istr.length(),
                                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        append(ss);
                        // A match that reaches the end of the text finishes the rebuild.
                        if (i == len) {
                            return;
                        }
                        break;
                    }
                    int hidx = istr.lastIndexOf("/");
                    if (hidx > 0) {
                        i--;
                        append(str.substring(start, i));
                        break;
                    }
                }
                if (i >= len) {
                    // The text ran out without a match, so the rest from the slash is appended
                    // unconverted.
                    append(str.substring(start));
                    pos = -1;
                } else {
                    pos = str.indexOf("/", i);
                    if (pos > 0) {
                        txt = str.substring(i, pos);
                        continue;
                    }
                    // No further slash exists, so the remaining text is appended and the loop ends
                    // because pos is negative.
                    append(str.substring(i));
                }
            }
        }
    }

}
