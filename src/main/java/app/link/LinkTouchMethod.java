/*
 * Turns touches on a TextView's clickable spans into link actions. A press highlights the span
 * under the finger and a release opens it: URL spans go to WebViewActivity when a listener is set,
 * and other spans use their own onClick. A press or release that hits no span clears the selection
 * and, like every other action, is passed to LinkMovementMethod.
 */
package app.link;

import android.content.Intent;
import android.net.Uri;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import net.velnebex.passport.android.view.activity.WebViewActivity;
import net.velnebex.passport.android.view.fragment.webview.WebViewFragment;

public class LinkTouchMethod extends LinkMovementMethod {

  /**
   * Public and set from outside; only whether it is non-null matters here, since the interface
   * declares no methods.
   */
  public OnLinkClickListener listener = null;

  @Override
  public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
    ClickableSpan[] link;
    int action = event.getAction();
    // Other actions go straight to the superclass.
    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
      // Converts view coordinates to layout coordinates: a touch at (120, 50) with total padding
      // 16 left and 8 top and a vertical scroll of 30 maps to (104, 72).
      int x = (int)event.getX();
      int y = (int)event.getY();
      x -= widget.getTotalPaddingLeft();
      y -= widget.getTotalPaddingTop();
      x += widget.getScrollX();
      y += widget.getScrollY();
      Layout layout = widget.getLayout();
      int line = layout.getLineForVertical(y);
      int off = layout.getOffsetForHorizontal(line, (float)x);
      // Returns the clickable spans covering the character at that offset; when several overlap,
      // only the first is used.
      link = buffer.getSpans(off, off, ClickableSpan.class);
      if (link.length != 0) {
        if (action == MotionEvent.ACTION_UP) {
          if (link[0] instanceof URLSpan && listener != null) {
            // URL links open in the in-app web view
            Uri uri = Uri.parse(((URLSpan)link[0]).getURL());
            Intent intent = new Intent(widget.getContext(), WebViewActivity.class);
            intent.putExtra("WEB_VIEW_URL", String.valueOf(uri));
            intent.putExtra("fragmentClass", WebViewFragment.class);
            widget.getContext().startActivity(intent);
          } else {
            link[0].onClick(widget);
          }
        } else if (action == MotionEvent.ACTION_DOWN) {
          Selection.setSelection(buffer, buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]));
        }

        // Returns without calling the superclass, so it does not act on the same link a second
        // time.
        return true;
      } else {
        Selection.removeSelection(buffer);
      }
    }

    return super.onTouchEvent(widget, buffer, event);
  }

  public interface OnLinkClickListener {
  }
}
