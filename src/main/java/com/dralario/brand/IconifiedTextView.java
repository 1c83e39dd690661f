/*
 * Builds a two-line row in code from an IconifiedText whose text has the form number~date: a large
 * single-line number on top and a smaller date line below it. The two setters later replace either
 * text.
 */
package com.dralario.brand;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.quatatec.ui.R;

public class IconifiedTextView extends RelativeLayout {

   private TextView mText;
   private TextView mTextTest;
   private ImageView mIcon;

   public void setText(String words){
	   mText.setText(words);
   }

   public void setText2(String words){
	   mTextTest.setText(words);
   }
   
   public void setIcon(Drawable bullet){
   }

	   public IconifiedTextView(Context context, IconifiedText aIconifiedText) {
	     super(context);

    	 // text is "<number>~<date>"
    	 String call_detail = aIconifiedText.getText();
    	 // Splits at the first ~; text without one throws here and construction fails.
    	 String Caller_number = call_detail.substring(0, call_detail.indexOf("~"));
    	 String call_date = call_detail.substring(call_detail.indexOf("~")+1);

       	 setBackgroundColor(Color.TRANSPARENT);

         //phone number

	     mText = new TextView(context);
	     mText.setSingleLine();
	     mText.setText(Caller_number);
	     mText.setTextColor(getResources().getColor(R.color.button_frame_bg));
	     mText.setTextSize(TypedValue.COMPLEX_UNIT_SP,22);
	     mText.setPadding(10, 5, 5, 5);
	     //dcr_date

	     mTextTest = new TextView(context);
	     mTextTest.setText(call_date);
	     mTextTest.setTextColor(getResources().getColor(R.color.button_frame_bg));
	     mTextTest.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
	     // Both views sit at the layout's top-left, so this top padding of 36 is what places the
	     // date under the number.
	     mTextTest.setPadding(10, 36, 5, 5);

	     addView(mText, new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));//(int width, int height)
	     // The width is getBottom() | 0xffffffff, which is -1 (MATCH_PARENT) for any value. The
	     // height is -1 if the low bit of getBottom() is set, else -2 (WRAP_CONTENT); before
	     // layout getBottom() is 0, which gives WRAP_CONTENT.
	     addView(mTextTest, new RelativeLayout.LayoutParams(getBottom() | 0xffffffff, getBottom() | 0xfffffffe));

   }

}
