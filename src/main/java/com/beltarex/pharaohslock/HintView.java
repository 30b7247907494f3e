/*
 * Shows a hint bubble with an optional bold title over a message in which tag words such as SCARAB
 * are drawn as matching icons. A show call fills both lines, hiding any line with empty text, then
 * runs a fade-in whose end starts a fade-out that hides the view again, using slower fades when
 * there is a message. The Context kept by setup serves string lookups, icons and animations.
 */
package com.beltarex.pharaohslock;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HintView extends LinearLayout {    
    /**
     * Parallel to IMAGES: the tag at position j is replaced by the drawable at position j.
     */
    private static final String [] TAGS = new String [] { 
        "SCARAB", "ANKH", "ANUBIS", "EYE"
    };
    private static final int [] IMAGES = new int [] { 
        R.drawable.hint_scarab, R.drawable.hint_ankh, R.drawable.hint_anubis, R.drawable.hint_eye 
    };
    
    private TextView title;
    private TextView message;
    private Context context;    

    public HintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public void setTitle(int id) {
        // An id of 0 means no title and hides that line.
        setTitle((id != 0) ? context.getString(id) : null);
    }

    public void setTitle(String text) {
        if (!(text == null || text.length() == 0)) {
            title.setText(text);
            title.setVisibility(View.VISIBLE);
        } else {
            title.setVisibility(View.GONE);
        }
    }
    
    public void setMessage(int id) {
        setMessage((id != 0) ? context.getString(id) : null);
    }

    public void setMessage(String text) {
        if (!(text == null || text.length() == 0)) {
            SpannableString ss = new SpannableString(text);
            
            for (int j=0; j<TAGS.length; j++) {            
                int i = -1;
                // Searching from one past each hit covers every occurrence, including one inside a
                // longer word, because indexOf matches plain substrings; the span covers just the
                // tag's characters.
                while ((i = text.indexOf(TAGS[j], i + 1)) != -1) {
                    ss.setSpan(new ImageSpan(context, IMAGES[j]), i, i + TAGS[j].length(), 1);
                }
            }
            
            message.setText(ss);
            message.setVisibility(View.VISIBLE);
        } else {
            message.setText(null);
            message.setVisibility(View.GONE);
        }
    }
    
    public void show(int title, int message) {
         setTitle(title);
         setMessage(message);
         // Having a message, not just a title, picks the slower fades.
         show(message != 0);
    }

    public void show(String title, String message) {
         setTitle(title);
         setMessage(message);
         show(!(message == null || message.equals("")));
    }
    
    private void show(final boolean longer) {
        // Hidden first so the view appears only once the fade-in starts.
        setVisibility(View.GONE);

        Animation anim1 = AnimationUtils.loadAnimation(context, (longer ? R.anim.fade_in_slower : R.anim.fade_in_slow));
        anim1.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {
                setVisibility(View.VISIBLE);
            }
            
            @Override public void onAnimationRepeat(Animation animation) { }
            
            @Override public void onAnimationEnd(Animation animation) {
                // The fade-out is loaded only when the fade-in ends, so the two run back to back
                // and the view finishes GONE.
                Animation anim2 = AnimationUtils.loadAnimation(context, (longer ? R.anim.fade_out_slower : R.anim.fade_out_slow));
                anim2.setAnimationListener(new Animation.AnimationListener() {
                    @Override public void onAnimationStart(Animation animation) { }
                    @Override public void onAnimationRepeat(Animation animation) { }
                    @Override public void onAnimationEnd(Animation animation) {
                        setVisibility(View.GONE);                    
                    }
                });
                startAnimation(anim2);                
            }
        });
        startAnimation(anim1);
    }

    private void setup(Context context) {
        this.context = context;
        this.setOrientation(VERTICAL);
        this.setBackgroundResource(R.drawable.pharaoh_chat);
        float density = getResources().getDisplayMetrics().density;
        
        // Converts dp to pixels: density 2 gives 8 px padding, a 200 px minimum and an 800 px
        // maximum width.
        int padding = (int)(density * 4);
        
        title = new TextView(context);
        title.setTextSize(20);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(0xFFFFFFFF);
        title.setPadding(padding, padding, padding, padding);
        title.setMinimumWidth((int)(density * 100));
        title.setMaxWidth((int)(density * 400));
        title.setVisibility(View.GONE);        
        
        message = new TextView(context);
        message.setTextSize(16);
        message.setTextColor(0xFFFFFFFF);
        message.setPadding(padding, padding, padding, padding);
        message.setMinimumWidth((int)(density * 100));
        message.setMaxWidth((int)(density * 400));
        message.setVisibility(View.GONE);
       
        addView(title);
        addView(message);
        // Starts hidden; only show makes it visible.
        setVisibility(View.GONE);
    }
}
