/*
 * Builds menu buttons from one shared layout. create inflates that layout into a given row, then
 * fills in the label, the click handler, the background and up to five overlay images. Any image
 * or background argument left at zero keeps the layout's own default.
 */
package com.beltarex.pharaohslock;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MenuButton {

    public MenuButton(Activity activity, LevelInfo levelInfo) {
        LevelPreviewView preview = new LevelPreviewView(activity);
        preview.setLevel(levelInfo);
    }

    public static View create(Context context, LinearLayout parent, String text, int buttonBackground,
                              int topImage, int bottomImage, int leftImage, int rightImage, int centerImage,
                              View.OnClickListener onClickListener) {
        // Add the custom layout
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with a parent attaches the new view and returns the parent itself, so the new
        // button is found as the parent's last child.
        inflater.inflate(R.layout.menu_button, parent);
        View resultButton = parent.getChildAt(parent.getChildCount() - 1);

        TextView textView = (TextView)resultButton.findViewById(R.id.text);
        // A null label is shown as empty text.
        textView.setText( text != null ? text : "");

        ImageButton button = (ImageButton)resultButton.findViewById(R.id.button);
        button.setOnClickListener(onClickListener);

        // A zero resource id means keep the layout's background.
        if (buttonBackground != 0)
            button.setBackgroundResource(buttonBackground);

        ImageView topImageView = (ImageView)resultButton.findViewById(R.id.image_overlay1);
        ImageView bottomImageView = (ImageView)resultButton.findViewById(R.id.image_overlay2);
        ImageView leftImageView = (ImageView)resultButton.findViewById(R.id.image_left);
        ImageView rightImageView = (ImageView)resultButton.findViewById(R.id.image_right);
        ImageView centerImageView = (ImageView)resultButton.findViewById(R.id.image_center);

        // Each overlay is set only for a nonzero id; at zero the image view keeps whatever the
        // layout gives it.
        if (topImage != 0)
            topImageView.setImageResource(topImage);
        if (bottomImage != 0)
            bottomImageView.setImageResource(bottomImage);
        if (leftImage != 0)
            leftImageView.setImageResource(leftImage);
        if (rightImage != 0)
            rightImageView.setImageResource(rightImage);
        if (centerImage != 0)
            centerImageView.setImageResource(centerImage);


        return resultButton;
    }
}
