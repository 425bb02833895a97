package com.garlevia.filewrangler.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.garlevia.filewrangler.R;

/**
 * A drag shadow builder that draws a highlight behind the dragged view, or a grouped
 * indicator when several files are dragged.
 */
public class DragShadowBuilder extends View.DragShadowBuilder {

    private final Drawable shadow;
    private final Context context;
    private int count = 0;

    public DragShadowBuilder(Context context, View view, int count) {
        super(view);

        shadow = new ColorDrawable(context.getResources().getColor(R.color.highlight_color));
        // Routes the drawable's invalidation to the dragged view.
        shadow.setCallback(view);

        this.count = count;
        this.context = context;
    }

    // Defines a callback that sends the drag shadow dimensions and touch point back to the
    // system.
    @Override
    public void onProvideShadowMetrics (Point size, Point touch) {

        final int width = getView().getWidth();
        final int height = getView().getHeight();

        // The highlight covers the whole view, matching the shadow size reported below.
        shadow.setBounds(0, 0, width, height);
        size.set(width, height);
        // Touch point at the centre, so the shadow sits centred under the finger.
        touch.set(width / 2, height / 2);
    }

    // Defines a callback that draws the drag shadow in a Canvas that the system constructs
    // from the dimensions passed in onProvideShadowMetrics().

    @Override
    public void onDrawShadow(Canvas canvas) {
        super.onDrawShadow(canvas);

        shadow.draw(canvas);

        View view = getView();
        // For a multi-file drag, an icon and label replace the view's own drawing.
        if (count > 1) {
            Bitmap folder = BitmapFactory.decodeResource(getView().getResources(), R.drawable.fw_grouped);
            canvas.drawBitmap(folder, 10.0f, 15.0f, null);

            // Vertically center the text in the view
            Paint textPaint = ((TextView) view.findViewById(R.id.node_name)).getPaint();
            // Baseline halfway between text size and row height: size 40 and height 120 give 80.
            float yPos = (textPaint.getTextSize() + view.getHeight()) / 2;

            // The bitmap is drawn at x 10, so its width plus 20 leaves a 10 px gap before the
            // text.
            canvas.drawText(context.getString(R.string.dragging_multiple_files), folder.getWidth() + 20, (float) yPos, textPaint);
        }
        else {
            getView().draw(canvas);
        }
    }
}
