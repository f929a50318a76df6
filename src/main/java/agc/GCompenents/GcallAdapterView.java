/*
 * Lays out one option as a horizontal row: its image resource on the left, its text in large white
 * type to the right.
 */
package agc.GCompenents;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

class GcallAdapterView extends LinearLayout {

	public GcallAdapterView(Context context, GCallOptions options) {
		super(context);
		this.setOrientation(LinearLayout.HORIZONTAL);

		// Fixed 45-pixel-wide image slot filling the row height, inset 10 from the left and top.
		LinearLayout.LayoutParams imageLayout = new LinearLayout.LayoutParams(
				45, LayoutParams.FILL_PARENT);
		imageLayout.setMargins(10, 10, 0, 0);

		ImageView optionImage = new ImageView(context);
		optionImage.setMinimumHeight(35);
		optionImage.setImageResource(options.getOptionImageResource());
		this.addView(optionImage, imageLayout);

		LinearLayout.LayoutParams optionsLayout = new LinearLayout.LayoutParams(
				600, LayoutParams.FILL_PARENT);

		optionsLayout.setMargins(1, 1, 1, 1);

		TextView optionValue = new TextView(context);
		// Two leading spaces pad the text from the image; a null value shows as null.
		optionValue.setText("  "+options.getOptionValue());
		optionValue.setMinimumHeight(35);
		optionValue.setTextSize(25);
		optionValue.setTextColor(Color.WHITE);
		optionValue.setGravity(Gravity.CENTER_VERTICAL);
		
		this.addView(optionValue, optionsLayout);

	}

}
