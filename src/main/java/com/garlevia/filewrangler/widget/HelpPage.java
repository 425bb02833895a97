/*
 * A scroll view that inflates a fixed help layout into itself and fills up to three images and one
 * text from its XML attributes. Each value missing from the XML, or whose view is absent, is
 * skipped.
 */
package com.garlevia.filewrangler.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garlevia.filewrangler.R;

public class HelpPage extends ScrollView {

  private View contentView = null;

  public HelpPage(Context context) {
    super(context);
    init(context, null);
  }

  public HelpPage(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  public HelpPage(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context, attrs);
  }

  private void init(Context context, AttributeSet attrs) {
    // Inflating with a root returns that root, so contentView is this view, and lookups search the
    // whole inflated tree.
    contentView = inflate(context, R.layout.help_page_base, this);

    if (attrs != null) {
      TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.HelpPage);

      // getIndexCount covers only the attributes actually set, so unset ones never reach the
      // switch.
      for (int i = 0; i < typedArray.getIndexCount(); i++) {
        int attr = typedArray.getIndex(i);

        switch (attr) {
          case R.styleable.HelpPage_imageOne:
            // -1 is the default for a missing resource, and setImage ignores it.
            setImage(R.id.help_image_one, typedArray.getResourceId(attr, -1));
            break;
          case R.styleable.HelpPage_imageTwo:
            setImage(R.id.help_image_two, typedArray.getResourceId(attr, -1));
            break;
          case R.styleable.HelpPage_imageThree:
            setImage(R.id.help_image_three, typedArray.getResourceId(attr, -1));
            break;
          case R.styleable.HelpPage_text:
            String text = typedArray.getString(attr);

            if (text != null)
              setText(R.id.help_text, text);
            else
              setText(R.id.help_text, typedArray.getResourceId(attr, -1));

            break;
        }
      }

      // The TypedArray goes back to the system here and must not be read afterwards.
      typedArray.recycle();
    }
  }

  private void setText(int id, String text) {
    TextView view = (TextView) contentView.findViewById(id);

    if (view != null)
      view.setText(text);
  }

  private void setText(int id, int resourceId) {
    if (resourceId != -1) {
      TextView view = (TextView) contentView.findViewById(id);

      if (view != null)
        view.setText(resourceId);
    }
  }

  private void setImage(int id, int resourceId) {
    if (resourceId != -1) {
      ImageView view = (ImageView) contentView.findViewById(id);

      if (view != null)
        view.setImageResource(resourceId);
    }
  }

}
